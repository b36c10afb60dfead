/*
 * Shows one announcement: its title, its publish time, its HTML content in a WebView and its
 * attachments in a three-column grid. The arguments supply either a message id or a whole
 * Announcement. A passed Announcement is drawn at once in initViews. Each onResume asks the view
 * model for the detail by id, and a successful result redraws the same views and fills the
 * attachment adapter. Tapping an attachment stores it in selectedAttachment, then opens it either
 * directly or from the permission callback once storage access is granted.
 */
package cn.taldetix.pegasusinvest.ui.user

import android.Manifest
import android.os.Bundle
import android.content.Context
import android.content.pm.PackageManager
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.taldetix.pegasusinvest.data.api.ApiHelperImpl
import cn.taldetix.pegasusinvest.data.model.Announcement
import cn.taldetix.pegasusinvest.data.model.AttachmentItem
import cn.taldetix.pegasusinvest.data.util.Resource
import cn.taldetix.pegasusinvest.data.util.ViewModelFactory
import cn.taldetix.pegasusinvest.ui.base.BaseFragment
import cn.taldetix.pegasusinvest.ui.base.FunctionActivity
import app.common.PermissionChecker
import app.common.ResourceUtils
import app.network.api.CoroutineLauncher
import app.network.api.RetrofitClient
import com.lighthorse.tmzt.R

class MessageDetailFragment : BaseFragment() {

    private var attachmentAdapter: AttachmentAdapter? = null
    private var messageId: String = ""
    private var announcement: Announcement? = null
    /**
     * Step that showContent uses to derive the WebView text zoom as 50 + 25 * level, so the fixed
     * value 2 gives 100 percent.
     */
    private var textZoomLevel = 2
    /**
     * Kept between the tap and the permission result so that openAttachment can run from
     * onRequestPermissionsResult without arguments.
     */
    private var selectedAttachment: AttachmentItem? = null

    /**
     * Created on first use and scoped to this fragment, so repeated onResume queries reuse one
     * view model and its LiveData.
     */
    private val viewModel by lazy {
        val provider = ViewModelProvider(this, ViewModelFactory(ApiHelperImpl(RetrofitClient.apiService)))
        provider[MessageCenterViewModel::class.java]
    }

    /**
     * A "data_object" Announcement wins over "msg_id": its id replaces the id read first, or
     * becomes empty if the announcement has no id. With no arguments, messageId stays empty and
     * onResume never queries.
     */
    override fun handleArguments(args: Bundle?) {
        if (args != null) {
            messageId = args.getString("msg_id", "")
            if (args.containsKey("data_object")) {
                announcement = args.getSerializable("data_object") as Announcement
                messageId = announcement?.id ?: ""
            }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_msg_detail
    }

    override fun observeViewModel() {
        // On success the title, formatted time and content are redrawn. The attachment list
        // replaces the adapter's items only when both the list and the adapter exist, so a null
        // list keeps whatever was shown. Errors go to showError, and other statuses are ignored.
        viewModel.msgDetailLiveData.observe(this, Observer {
            when (it.status) {
                Resource.Status.SUCCESS -> {

                    it.data?.let {
                        requireView().findViewById<TextView>(R.id.tv_msg_detail_title).text = it.title
                        showContent(it.content)
                        requireView().findViewById<TextView>(R.id.tv_msg_detail_time).text =
                            String.format(getString(R.string.publish_time), it.time)
                        it.fileList?.let {
                            attachmentAdapter?.let { adapter ->
                                adapter.items = it
                                adapter.notifyDataSetChanged()
                            }
                        }
                    }
                }
                Resource.Status.ERROR -> {
                    showError(it.code, it.message)
                }

                else -> {}
            }
        })
    }

    override fun initViews(view: View?) {
        // Draws the passed announcement at once, before any detail arrives. Without one, these
        // views stay empty until the query succeeds.
        announcement?.let {
            requireView().findViewById<TextView>(R.id.tv_msg_detail_title).text = it.title
            showContent(it.content)
            requireView().findViewById<TextView>(R.id.tv_msg_detail_time).text =
                String.format(getString(R.string.publish_time), it.time)
        }

        requireView().findViewById<RecyclerView>(R.id.rv_md_attachment)
            .apply {
                layoutManager = GridLayoutManager(this@MessageDetailFragment.context, 3)
                // Starts with an empty list, and items arrive only through the detail observer.
                attachmentAdapter = AttachmentAdapter(requireContext(), ArrayList())
                attachmentAdapter?.itemClickListener = object : AttachmentAdapter.OnItemClickListener {
                    override fun onItemClick(item: AttachmentItem) {
                        // Taps are ignored when not logged in or when the URL fails the check.
                        // selectedAttachment is set before the URL check, so it can hold an item
                        // that was never opened.
                        if (isLoggedIn()) {
                            selectedAttachment = item
                            if (CoroutineLauncher.PercentParser.isValidUrl(item.url)) {
                                if (!PermissionChecker.hasPermission(
                                        requireActivity(),
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                    )
                                    ) {
                                        // Request code 999 is the value onRequestPermissionsResult
                                        // matches before opening the stored attachment.
                                        this@MessageDetailFragment.requestPermissions(
                                            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                                            999
                                        )
                                    } else {
                                        openAttachment()
                                    }
                                }
                            }
                        }

                    }
                adapter = attachmentAdapter
            }
    }

    /**
     * Only URLs ending in .pdf, compared case-insensitively, start FunctionActivity with the name
     * as page title plus the URL. Any other attachment does nothing here.
     */
    fun openAttachment() {
        selectedAttachment?.let {
            if (it.url.endsWith(".pdf", true)) {
                val bundle = Bundle()
                bundle.putString("pageTitle", it.name)
                bundle.putString("key_url", it.url)
                FunctionActivity.launchWithFlag(requireContext(), 15, bundle)
            }
        }
    }

    override fun initListeners() {

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Opens only when the first result is a grant. A denial, or an empty result from a
        // cancelled request, leaves the tap unanswered.
        if (requestCode == 999) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openAttachment()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so coming back to the fragment reloads the detail.
        if (!TextUtils.isEmpty(messageId)) {
            viewModel.queryNoticeDetail(messageId)
        }
    }

    /**
     * Wraps the HTML in a body tag with zero margin and padding, using background and text colors
     * taken from the current theme attributes, then appends a script so images fit the width.
     */
    fun showContent(content: String) {
        val bgColor = ResourceUtils.colorToHex(ResourceUtils.getThemeColor(context, R.attr.app_background))
        val tvColor = ResourceUtils.colorToHex(ResourceUtils.getThemeColor(context, R.attr.list_sub_text))
        val formatedContent = "<body  style=\"margin:0;padding:0;background:${bgColor};color:$tvColor\">" +
                content +
                "</body>"

        val wbcontent = (view as View).findViewById<WebView>(R.id.wb_msg_detail_content)
        wbcontent.isHorizontalScrollBarEnabled = false
        wbcontent.isVerticalScrollBarEnabled = false
        val websetting = wbcontent.settings
        // With textZoomLevel at 2, this gives 50 + 25 * 2 = 100.
        websetting.textZoom = 50 + 25 * textZoomLevel
        websetting.loadWithOverviewMode = true
        // Needed so that the appended image script runs.
        websetting.javaScriptEnabled = true

        // Scales every image to the page width
        val script = "<script type=\"text/javascript\">var imgs = document.getElementsByTagName('img');" +
                "for(var i = 0; i<imgs.length; i++){" +
                "imgs[i].style.width = '100%';" +
                "imgs[i].style.height = 'auto';" +
                "}</script>"
        // Uses a null base URL and a null history URL, and loads the content as UTF-8 HTML.
        wbcontent.loadDataWithBaseURL(null, formatedContent + script, "text/html", "utf-8", null)
    }

    class AttachmentAdapter(
        private val context: Context,
        itemList: List<AttachmentItem>
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * The fragment replaces this list wholesale, so notifyDataSetChanged must follow each
         * replacement, as the observer does.
         */
        var items = itemList
        var itemClickListener: OnItemClickListener? = null

        override fun getItemCount(): Int {
            return items.size
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = items[position]
            if (holder is AttachHolder) {
                holder.nameView.text = item.name
                // The icon is chosen by URL suffix: .pdf gets the PDF icon, and everything else
                // gets the picture icon.
                if (item.url.endsWith(".pdf")) {
                    val drawable = context?.resources?.getDrawable(R.mipmap.ic_attachment_pdf)
                    holder.nameView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null)
                } else {
                    val drawable = context?.resources?.getDrawable(R.mipmap.ic_attachment_picture)
                    holder.nameView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null)
                }
                // The listener is set again on every bind, so a recycled row reports the item now
                // bound to it.
                holder.itemView?.setOnClickListener {
                    itemClickListener?.onItemClick(item)
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // Every row uses one layout and one holder type, so viewType is not consulted.
            return AttachHolder(LayoutInflater.from(context).inflate(R.layout.item_msg_attachment, parent, false))
        }

        class AttachHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val nameView: TextView = itemView.findViewById<TextView>(R.id.tv_ma_name)
        }

        interface OnItemClickListener {
            fun onItemClick(item: AttachmentItem)
        }
    }

    companion object {
        const val DEFAULT_FLAG = 0
    }
}
