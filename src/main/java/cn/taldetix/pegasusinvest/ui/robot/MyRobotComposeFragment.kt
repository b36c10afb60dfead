/*
 * Runs a screen for building robot portfolios, called programs here: a horizontal list of saved
 * programs and a vertical list of member robots, each with a percentage, plus an earnings chart
 * shown once the percentages add up to exactly 100. Data flows one way through the view model.
 * getMyRobotComposeList fills the program list. The chosen program is pushed into composeLiveData,
 * whose observer fills the member list and shows or hides the chart. The member rows' EditTexts
 * are read back through MemberAdapter.getMembersWithPercent, so typed ratios count before they are
 * saved. Shared state is performanceVisible, selectedGroupId and the lazily created performance
 * child fragment; save and delete results both trigger a list reload.
 */
package cn.taldetix.pegasusinvest.ui.robot

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.os.Bundle
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.network.api.CoroutineLauncher.PercentParser
import app.network.api.RetrofitClient
import app.shared.common.ui.robot.ClearFocusRunnable
import app.shared.common.ui.robot.MemberFocusListener
import app.shared.common.ui.robot.ProgramLongClickListener
import app.shared.common.ui.robot.SaveComposeClickListener
import app.ui.callbacks.widgets.DialogBuilder
import app.ui.callbacks.ItemSelectListener
import app.common.AppHelper
import app.common.ResourceUtils
import cn.taldetix.pegasusinvest.data.api.ApiHelperImpl
import cn.taldetix.pegasusinvest.data.model.ComposeMember
import cn.taldetix.pegasusinvest.data.model.Robot
import cn.taldetix.pegasusinvest.data.model.RobotCompose
import cn.taldetix.pegasusinvest.data.util.Resource
import cn.taldetix.pegasusinvest.data.util.ViewModelFactory
import cn.taldetix.pegasusinvest.ui.base.BaseFragment
import cn.taldetix.pegasusinvest.ui.base.SpaceItemDecoration
import cn.taldetix.pegasusinvest.ui.base.widget.DropdownPopWindow
import cn.taldetix.pegasusinvest.ui.base.widget.SlidingButtonView
import com.lighthorse.tmzt.R
import kotlinx.android.synthetic.main.fragment_my_robot_compose.*

class MyRobotComposeFragment : BaseFragment() {

    // Scoped to this fragment through ViewModelProvider(this), so every adapter callback and
    // ButtonClickListener here sees the same LiveData.
    val robotViewModel by lazy { ViewModelProvider(this, ViewModelFactory(ApiHelperImpl(RetrofitClient.apiService))).get(MyRobotViewModel::class.java) }
    private var programAdapter: ProgramAdapter? = null
    var memberAdapter: MemberAdapter? = null
    // Created on the first showPerformance call and reused afterwards, so later calls only update
    // its fields and reload its chart.
    private var performanceFragment: EarnPerformanceFragment? = null
    // Gates showPerformance. It is set true when a program is chosen or the chart is requested,
    // and false whenever the members are cleared or a program's ratios do not add up to 100.
    private var performanceVisible = true
    // Id (as a string) of the program the user last picked, used after a list reload to find the
    // row to re-select; empty means none, which falls back to position 0.
    private var selectedGroupId = ""

    companion object {
        const val DEFAULT_CODE = 0

        // view types of the program list
        private const val VIEW_BTN_ADD = 1
        private const val VIEW_ITEM = 2

        // actions of the program item click listener
        private const val BUTTON_ADD_PROGRAM = 0
        private const val PROGRAM_ITEM_CLICK = 1

        // actions of the member item click listener
        private const val MEMBER_ROBOT_PICK = 0
        private const val MEMBER_DELETE = 1
        private const val MEMBER_ADD_RATIO = 2
        private const val MEMBER_REDUCE_RATIO = 3

        // actions of the page click listener
        private const val BUTTON_ADD_MEMBER = 0
        private const val BUTTON_SHOW_PERFORMANCE = 1
        private const val BUTTON_SAVE_PERFORMANCE = 2
        private const val BUTTON_CLEAR_PERFORMANCE = 3
        private const val CLICK_BLANK_AREA = 4
        private const val CLICK_BLANK_AREA_LIST = 5
    }

    override fun getLayoutId() = R.layout.fragment_my_robot_compose

    override fun initViews(view: View?) {
        rv_compose_container.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        // Converts 5dp to pixels and rounds by adding 0.5 before truncating. For example, density
        // 2.625 gives 13.125 + 0.5 = 13.625, which becomes 13 px.
        val space = (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5F, requireContext().resources.displayMetrics) + 0.5).toInt()
        rv_compose_container.addItemDecoration(SpaceItemDecoration(space, 0, space, 0))
        programAdapter = ProgramAdapter(requireContext(), arrayListOf())
        programAdapter?.listener = object : ProgramAdapter.ProgramActionListener {
            // Pushing the program into composeLiveData is what refills the member list and the
            // chart. The id is stored so that the next list reload keeps this program selected.
            override fun onItemSelected(position: Int) {
                rv_compose_container.scrollToPosition(position)
                val compose = programAdapter!!.composeList[position]
                performanceVisible = true
                robotViewModel.composeLiveData.value = compose
                selectedGroupId = compose.id.toString()
            }

            // The size is read before the delete request. When the last program is removed, the
            // reloaded list is empty and does not update composeLiveData, so the members and chart
            // are cleared here directly.
            override fun onDeleteClick(position: Int) {
                selectedGroupId = ""
                val displaySize = programAdapter?.composeList?.size ?: 0
                val removed = programAdapter!!.composeList[position]
                // The result arrives on deleteResultLiveData, whose success handler reloads the
                // program list.
                robotViewModel.deleteCompose(removed.id.toString())
                if (displaySize == 1) {
                    clearMembers()
                    btn_mc_show_yield.isEnabled = false
                    performanceVisible = false
                    cl_mc_performance.visibility = View.GONE
                }
            }

            // The add slot sits at index composeList.size. Setting composeLiveData to null makes
            // its observer clear the members and hide the chart, which starts a blank program.
            override fun onAddClick() {
                rv_compose_container.scrollToPosition(programAdapter?.composeList?.size ?: 0)
                robotViewModel.composeLiveData.value = null
                selectedGroupId = ""
            }
        }
        rv_compose_container.adapter = programAdapter

        rv_rm_member.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        memberAdapter = MemberAdapter(requireContext(), arrayListOf())
        // The non-null assertion holds because memberAdapter was assigned on the previous line.
        val itemTouchHelper = ItemTouchHelper(SwipeCallback(memberAdapter!!))
        itemTouchHelper.attachToRecyclerView(rv_rm_member)
        memberAdapter?.listener = object : MemberAdapter.MemberActionListener {
            // Offers every robot name from robotListLiveData except the names already used by
            // other rows, so one robot is never picked twice. The row's own current robot stays in
            // the list. Names are removed by value, one occurrence per member.
            override fun onRobotPick(view: TextView, position: Int) {
                val optionRobots = arrayListOf<String>()
                val robots = arrayListOf<Robot>()
                robotViewModel.robotListLiveData.value?.data?.let {
                    robots.addAll(it)
                    for (robot in it) {
                        optionRobots.add(robot.name)
                    }
                }
                val currentMembers = arrayListOf<ComposeMember>()
                // Reads the typed percentages into the members first, so picking a robot and
                // rebinding through setMembers does not lose ratios the user has entered but not
                // saved.
                memberAdapter?.let { currentMembers.addAll(it.getMembersWithPercent()) }
                // robots already used by other members can't be picked again
                for ((index, member) in currentMembers.withIndex()) {
                    if (index != position) {
                        optionRobots.remove(member.name)
                    }
                }

                val popup = DropdownPopWindow(requireContext(), optionRobots, view.text.toString())
                popup.selectListener = object : ItemSelectListener<Any> {
                    override fun onItemSelected(holder: RecyclerView.ViewHolder?, data: Any, index: Int) {
                        val selectedRobotName = data as String
                        view.text = optionRobots[index]
                        var id = ""
                        var robotId = 0
                        // Looks up the chosen robot by name. If several robots share the name, the
                        // last one wins; if none matches, id stays empty and robotId stays 0.
                        for (robot in robots) {
                            if (robot.name == selectedRobotName) {
                                id = robot.id
                                robotId = robot.robotId
                            }
                        }
                        // These are the same ComposeMember objects the adapter holds. setMembers
                        // then refills memberList with them and rebinds every row.
                        currentMembers[position].id = id
                        currentMembers[position].robotId = robotId
                        currentMembers[position].name = optionRobots[index]
                        memberAdapter?.setMembers(currentMembers)
                    }
                }
                popup.setBackgroundDrawable(requireContext().getDrawable(R.drawable.bg_round_fill_8dp))
                // Matches the dropdown's width to the tapped name field so the popup lines up
                // under it.
                popup.width = view.width
                popup.showAsDropDown(view)
            }

            // Recomputes after a ratio change. Any zero ratio stops it silently. A total of
            // exactly 100 refreshes the chart if it is enabled, and a total above 100 flashes the
            // hint. For example, 60+40 redraws, 70+40=110 shows the hint, and 50+40 does nothing.
            override fun onRatioAdjust() {
                if (hasZeroPercent()) return
                val total = getTotalPercent()
                if (total == 100.0) {
                    if (performanceVisible) {
                        val tmpMembers = arrayListOf<ComposeMember>()
                        memberAdapter?.let { tmpMembers.addAll(it.getMembersWithPercent()) }
                        // Without a selected program, a new unsaved RobotCompose is used as the
                        // chart's subject. Its memberList, or the selected program's, is
                        // overwritten in place without posting a new LiveData value.
                        val compose = robotViewModel.composeLiveData.value ?: RobotCompose(name =
                                getString(R.string.robot_rcp_new_program), updateTime = "")
                        if (tmpMembers.isNotEmpty()) {
                            compose.memberList.clear()
                            compose.memberList.addAll(tmpMembers)
                        }
                        showPerformance(compose, tmpMembers)
                    }
                } else if (total > 100) {
                    showRatioHint()
                }
            }
        }
        rv_rm_member.adapter = memberAdapter

        // Every page-level button shares ButtonClickListener, which dispatches on the tag constant
        // passed here.
        tv_rm_add_member.setOnClickListener(ButtonClickListener(BUTTON_ADD_MEMBER, this))
        btn_mc_show_yield.setOnClickListener(ButtonClickListener(BUTTON_SHOW_PERFORMANCE, this))
        btn_mc_save_compose.setOnClickListener(ButtonClickListener(BUTTON_SAVE_PERFORMANCE, this))
        tv_mc_mine_clear.setOnClickListener(ButtonClickListener(BUTTON_CLEAR_PERFORMANCE, this))
        // Taps on the root and on the member list both hide the soft keyboard and drop input
        // focus.
        cl_mc_root.setOnClickListener(ButtonClickListener(CLICK_BLANK_AREA, this))
        rv_rm_member.setOnClickListener(ButtonClickListener(CLICK_BLANK_AREA_LIST, this))
    }

    override fun initData() {
        // nothing to do
    }

    override fun initListeners() {
        // the listeners are set with the views
    }

    override fun observeViewModel() {
        // The position of selectedGroupId is found in the list still on screen, before the new
        // list replaces it. That index is then used in the new list. For example, with old list
        // [A,B,C] and B's id stored, selectedPosition becomes 1 and the new list's element 1 is
        // pushed. No match leaves position 0.
        robotViewModel.robotGroupLiveData.observe(this, Observer {
            when (it.status) {
                Resource.Status.SUCCESS -> {
                    it.data?.let { composeWithFixedId ->
                        var index = 0
                        programAdapter?.run {
                            selectedPosition = 0
                            for ((idx, compose) in composeList.withIndex()) {
                                if (compose.id.toString() == selectedGroupId) selectedPosition = idx
                            }
                        }
                        // The server's maxGroupNumber caps the count; ProgramAdapter shows the add
                        // slot only while the list is shorter than this.
                        programAdapter?.maxCount = composeWithFixedId.maxGroupNumber
                        programAdapter?.composeList = composeWithFixedId.groupList
                        programAdapter?.notifyDataSetChanged()
                        programAdapter?.let {
                            index = it.selectedPosition
                        }
                        // Guards against an empty list and a stale index, either of which would
                        // throw on get; in those cases composeLiveData keeps its value.
                        if (composeWithFixedId.groupList.isNotEmpty() && index < composeWithFixedId.groupList.size) {
                            robotViewModel.composeLiveData.value = composeWithFixedId.groupList[index]
                        }
                    }
                }
                Resource.Status.ERROR -> {
                    showError(it.code, it.message)
                }
                Resource.Status.LOADING -> return@Observer
            }
        })

        // Fills in missing names of current members by matching robot ids, and seeds one default
        // member when the list is empty.
        robotViewModel.robotListLiveData.observe(this, Observer {
            when (it.status) {
                Resource.Status.SUCCESS -> {
                    it.data?.let { robots ->
                        val members = arrayListOf<ComposeMember>()
                        memberAdapter?.let {
                            members.addAll(it.getMembersWithPercent())
                        }
                        for (robot in robots) {
                            for (member in members) {
                                // Only blank names are filled, so a name already shown is never
                                // replaced.
                                if (robot.id == member.id && TextUtils.isEmpty(member.name)) {
                                    member.name = robot.name
                                }
                            }
                        }
                        // A default first member is added only while the list is empty, taking the
                        // first robot at 10%; with no robots at all the list stays empty.
                        if (members.isEmpty() && robots.isNotEmpty()) {
                            members.add(ComposeMember(robots[0].id, robots[0].robotId, robots[0].name, percent = 10.0))
                            memberAdapter?.setMembers(members)
                        }
                    }
                }
                Resource.Status.ERROR -> {
                    showError(it.code, it.message)
                }
                Resource.Status.LOADING -> return@Observer
            }
        })

        // A non-null program loads its members and sums their stored percentages. Exactly 100
        // shows the chart; any other total warns the user and disables the chart. For example,
        // 50+50 shows it and 50+30 hides it. Null means a blank program, so the members are
        // cleared.
        robotViewModel.composeLiveData.observe(this, Observer {
            if (it != null) {
                btn_mc_show_yield.isEnabled = true
                memberAdapter?.setMembers(it.memberList)
                var total = 0.0
                for (member in it.memberList) {
                    total += member.percent
                }
                if (total == 100.0) {
                    performanceVisible = true
                    showPerformance(it, it.memberList)
                } else {
                    AppHelper.showConfirmDialog(requireContext(), getString(R.string.tips), getString(R.string.robot_rcp_compose_invalid), gravity = 16)
                    btn_mc_show_yield.isEnabled = false
                    performanceVisible = false
                    cl_mc_performance.visibility = View.GONE
                }
            } else {
                clearMembers()
                btn_mc_show_yield.isEnabled = false
                performanceVisible = false
                cl_mc_performance.visibility = View.GONE
            }
        })

        // A successful save reloads the program list, and the robotGroupLiveData observer then
        // re-selects the program by selectedGroupId.
        robotViewModel.submitResultLiveData.observe(this, object : Observer<Resource<String>> {
            override fun onChanged(data: Resource<String>) {
                when (data.status) {
                    Resource.Status.SUCCESS -> {
                        showToast(R.string.robot_rcp_add_success_hint)
                        robotViewModel.getMyRobotComposeList()
                    }
                    Resource.Status.ERROR -> {
                        showError(data.code, data.message)
                    }
                    Resource.Status.LOADING -> return
                }
            }
        })
        // A successful delete only reloads the list. The clearing for the last program is done in
        // onDeleteClick.
        robotViewModel.deleteResultLiveData.observe(this, object : Observer<Resource<String>> {
            override fun onChanged(data: Resource<String>) {
                when (data.status) {
                    Resource.Status.SUCCESS -> {
                        robotViewModel.getMyRobotComposeList()
                    }
                    Resource.Status.ERROR -> {
                        showError(data.code, data.message)
                    }
                    Resource.Status.LOADING -> return
                }
            }
        })

        // The first load is requested after all observers are attached.
        robotViewModel.getMyRobotComposeList()
    }

    // Sums the percentages including values typed into the rows but not yet saved. It returns 0.0
    // when there is no adapter or no members.
    private fun getTotalPercent(): Double {
        var total = 0.0
        memberAdapter?.let {
            for (member in it.getMembersWithPercent()) {
                total += member.percent
            }
        }
        return total
    }

    // True as soon as any member's percentage, read from its input, equals 0.0. Callers use it to
    // refuse showing or saving such a mix.
    private fun hasZeroPercent(): Boolean {
        memberAdapter?.let {
            for (member in it.getMembersWithPercent()) {
                if (member.percent == 0.0) {
                    return true
                }
            }
        }
        return false
    }

    // Passes a new empty list, and setMembers copies it into the adapter's own list and rebinds.
    private fun clearMembers() {
        val emptyList = arrayListOf<ComposeMember>()
        memberAdapter?.setMembers(emptyList)
    }

    // Does nothing but hide the container while performanceVisible is false. The first visible
    // call creates the child fragment with the program in its arguments and adds it into
    // cl_mc_performance; that path does not use members. commitAllowingStateLoss lets the add go
    // through even after the state has been saved. Later calls update the existing fragment's
    // fields and call loadChartData. Every call in this class leaves refresh false, so itemId is
    // "0".
    private fun showPerformance(compose: RobotCompose, members: List<ComposeMember>? = null, refresh: Boolean = false) {
        if (performanceVisible) {
            cl_mc_performance.visibility = View.VISIBLE
            if (performanceFragment == null) {
                performanceFragment = EarnPerformanceFragment()
                val args = Bundle()
                args.putInt("flag", 8)
                args.putSerializable("data_object", compose)
                performanceFragment!!.arguments = args
                childFragmentManager.beginTransaction().add(R.id.cl_mc_performance, performanceFragment!!).commitAllowingStateLoss()
            } else {
                val groupId = if (refresh) compose.id else 0
                performanceFragment?.run {
                    dataObject = compose
                    itemName = compose.name
                    itemId = groupId.toString()
                    loadChartData(members)
                }
            }
        } else {
            cl_mc_performance.visibility = View.GONE
        }
    }

    // Shows the ratio hint for 2000 ms. Hiding uses INVISIBLE, which keeps the hint's space in the
    // layout so rows don't jump.
    private fun showRatioHint() {
        tv_rm_hint.visibility = View.VISIBLE
        postDelayed({
            tv_rm_hint.visibility = View.INVISIBLE
        }, 2000)
    }

    // Making the root focusable and requesting focus pulls focus off a ratio EditText. The
    // keyboard is hidden only when both the decor view and its window token exist.
    // ClearFocusRunnable runs 300 ms later.
    private fun hideKeyboardAndFocus() {
        cl_mc_root.isFocusable = true
        cl_mc_root.isFocusableInTouchMode = true
        cl_mc_root.requestFocus()
        val wi = requireActivity().window.peekDecorView()
        val token = wi?.windowToken
        if (wi != null && token != null) {
            val imm = requireActivity().getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(token, 0)
        }
        postDelayed(ClearFocusRunnable(this), 300)
    }

    // Lets SwipeCallback remove a row without depending on MemberAdapter's concrete type.
    interface ItemRemoveListener {
        fun onItemRemoved(position: Int)
    }

    // Holds the member rows. ratioInputs maps each bound position to its EditText so typed
    // percentages can be read back. As the sliding listener, it keeps at most one row's hidden
    // delete button open.
    class MemberAdapter(val context: Context, var memberList: MutableList<ComposeMember>) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), SlidingButtonView.SlidingListener, ItemRemoveListener {
        var listener: MemberActionListener? = null
        var openedSlidingView: SlidingButtonView? = null
        val ratioInputs = linkedMapOf<Int, EditText>()

        /**
         * When a different row starts sliding, the one left open closes by scrolling back to 0,0
         * and is marked closed.
         */
        override fun onSlideStart(view: SlidingButtonView) {
            openedSlidingView?.run {
                if (this != view && isOpen) {
                    smoothScrollTo(0, 0)
                    isOpen = false
                }
            }
        }

        /**
         * Remembers the row that opened so the next slide on another row can close it.
         */
        override fun onSlideOpened(view: View) {
            openedSlidingView = view as SlidingButtonView
        }

        /**
         * Removes the member and rebinds every row, so positions stored in click listeners and
         * ratioInputs are refreshed.
         */
        override fun onItemRemoved(position: Int) {
            memberList.removeAt(position)
            notifyDataSetChanged()
        }

        /**
         * Returns a new list of the same member objects. Each object's percent is overwritten from
         * the input bound at its index, after dropping "%"; for example "35%" is parsed from "35".
         * Members without a registered input keep their stored percent. Because the objects are
         * shared, memberList sees the new values too.
         */
        fun getMembersWithPercent(): List<ComposeMember> {
            val tmpMembers = arrayListOf<ComposeMember>()
            tmpMembers.addAll(memberList)
            for ((index, member) in tmpMembers.withIndex()) {
                ratioInputs[index]?.run {
                    member.percent = PercentParser.parsePercent(text.toString().replace("%", ""))
                }
            }
            return tmpMembers
        }

        /**
         * Replaces the contents of the existing list rather than the reference, then rebinds every
         * row.
         */
        fun setMembers(list: List<ComposeMember>) {
            this.memberList.clear()
            this.memberList.addAll(list)
            notifyDataSetChanged()
        }

        class MemberHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val root = itemView.findViewById<View>(R.id.cl_rm_root)
            val robotNameText = itemView.findViewById<TextView>(R.id.tv_rm_robot_list)
            val ratioInput = itemView.findViewById<EditText>(R.id.et_rm_robot_ratio)
            val reduceButton = itemView.findViewById<ImageView>(R.id.iv_rm_reduce)
            val addButton = itemView.findViewById<ImageView>(R.id.iv_rm_add)
            val deleteButton = itemView.findViewById<TextView>(R.id.tv_rm_delete)
        }

        /**
         * Implemented by the fragment: a tap on a row's robot name opens the picker, and a ratio
         * change asks for a recheck of the total.
         */
        interface MemberActionListener {
            fun onRobotPick(view: TextView, position: Int)
            fun onRatioAdjust()
        }

        override fun getItemCount() = memberList.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return MemberHolder(LayoutInflater.from(context).inflate(R.layout.item_robot_member, parent, false))
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            holder as MemberHolder
            val member = memberList[position]
            // A recycled holder is registered under its new position and its entry under the old
            // position is dropped, so that member keeps its stored percent.
            ratioInputs.values.remove(holder.ratioInput)
            ratioInputs[position] = holder.ratioInput
            // The Rect only yields widthPixels, so the row's root view spans the full screen
            // width.
            val lp = holder.root.layoutParams
            lp.width = Rect(0, 0, context.resources.displayMetrics.widthPixels, context.resources.displayMetrics.heightPixels).width()
            holder.run {
                robotNameText.text = member.name
                robotNameText.setOnClickListener(MemberClickListener(MEMBER_ROBOT_PICK, position, this@MemberAdapter, holder))
                // Shows the percentage truncated to a whole number. For example, 33.7 shows as
                // "33%", and getMembersWithPercent then reads 33 back.
                ratioInput.setText("${member.percent.toInt()}%")
                (itemView as SlidingButtonView).setSlidingButtonListener(this@MemberAdapter)
                deleteButton.setOnClickListener(MemberClickListener(MEMBER_DELETE, position, this@MemberAdapter, holder))
                addButton.setOnClickListener(MemberClickListener(MEMBER_ADD_RATIO, position, this@MemberAdapter, holder))
                reduceButton.setOnClickListener(MemberClickListener(MEMBER_REDUCE_RATIO, position, this@MemberAdapter, holder))
                // The focus listener gets the bound position and holder, matching the click
                // listeners set above.
                ratioInput.onFocusChangeListener = MemberFocusListener(this@MemberAdapter, holder, position)
            }
        }
    }

    // Shows the saved programs and, while there are fewer than maxCount, one trailing add slot.
    // selectedPosition marks the highlighted row.
    class ProgramAdapter(val context: Context, var composeList: List<RobotCompose>, var maxCount: Int = 5) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        @JvmField
        var listener: ProgramActionListener? = null
        @JvmField
        var selectedPosition = 0

        /**
         * Returns an empty string when selectedPosition falls outside the list, including when the
         * list is empty.
         */
        fun getSelectedName(): String {
            return if (composeList.isNotEmpty() && selectedPosition >= 0 && selectedPosition < composeList.size) {
                composeList[selectedPosition].name
            } else ""
        }

        class ComposeHolder(item: View) : RecyclerView.ViewHolder(item) {
            val checkIcon = item.findViewById<ImageView>(R.id.iv_rcp_check)
            val addProgramLabel = item.findViewById<TextView>(R.id.tv_rcp_add_program)
            val nameText = item.findViewById<TextView>(R.id.tv_rcp_name)
            val updateTimeText = item.findViewById<TextView>(R.id.tv_rcp_update_time)
            val programGroup = item.findViewById<Group>(R.id.group_program)
        }

        /**
         * For example, with maxCount 5: 3 programs give 4 rows, 5 programs give 5 rows and no add
         * slot, and 0 programs give 1 row, the add slot alone.
         */
        override fun getItemCount() = if (composeList.size < maxCount) composeList.size + 1 else composeList.size

        override fun getItemViewType(position: Int): Int {
            // An empty list makes its single row the add slot. With 1 to maxCount-1 programs, the
            // position just past the last program is the add slot; at maxCount or more, every row
            // is a program.
            return if (composeList.isEmpty() || (composeList.size in 1 until maxCount && position >= composeList.size)) {
                VIEW_BTN_ADD
            } else VIEW_ITEM
        }

        /**
         * Both view types use one layout; onBindViewHolder switches between them by toggling
         * visibility.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return ComposeHolder(LayoutInflater.from(context).inflate(R.layout.item_robot_compose_program, parent, false))
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            holder as ComposeHolder
            when (getItemViewType(position)) {
                VIEW_BTN_ADD -> {
                    holder.programGroup.visibility = View.GONE
                    holder.checkIcon.visibility = View.GONE
                    holder.addProgramLabel.visibility = View.VISIBLE
                    // The add slot reports clicks through ProgramItemClickListener tagged
                    // BUTTON_ADD_PROGRAM.
                    holder.itemView.setOnClickListener(ProgramItemClickListener(BUTTON_ADD_PROGRAM, position, this))
                }
                VIEW_ITEM -> {
                    val compose = composeList[position]
                    holder.programGroup.visibility = View.VISIBLE
                    holder.addProgramLabel.visibility = View.GONE
                    holder.nameText.text = compose.name
                    holder.updateTimeText.text = compose.updateTime
                    // Program rows get both a tap listener for selection and a long-press
                    // listener.
                    holder.itemView.setOnClickListener(ProgramItemClickListener(PROGRAM_ITEM_CLICK, position, this))
                    holder.itemView.setOnLongClickListener(ProgramLongClickListener(this, position))
                }
            }
            // The highlight is applied after the type-specific binding and overrides checkIcon.
            // With an empty list, the add slot at position 0 matches the default selectedPosition
            // and gets the blue frame.
            if (position == selectedPosition) {
                holder.checkIcon.visibility = View.VISIBLE
                holder.itemView.setBackgroundResource(R.drawable.bg_frame_blue_4dp)
            } else {
                holder.checkIcon.visibility = View.GONE
                holder.itemView.setBackgroundResource(R.drawable.bg_frame_gray_4dp)
            }
        }

        /**
         * Implemented by the fragment to select, delete or start a new program.
         */
        interface ProgramActionListener {
            fun onItemSelected(position: Int)
            fun onDeleteClick(position: Int)
            fun onAddClick()
        }
    }

    // Allows only a leftward swipe and no dragging. Since isItemViewSwipeEnabled returns false,
    // the helper never starts a swipe from touch, so onSwiped runs only for swipes started through
    // ItemTouchHelper.startSwipe.
    class SwipeCallback(private val adapter: ItemRemoveListener) : ItemTouchHelper.Callback() {
        override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
            return makeMovementFlags(0, ItemTouchHelper.LEFT)
        }

        override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
            return false
        }

        /**
         * Forwards the row's current adapter position to the adapter's removal handler.
         */
        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
            adapter.onItemRemoved(viewHolder.adapterPosition)
        }

        override fun isItemViewSwipeEnabled(): Boolean {
            return false
        }

        override fun isLongPressDragEnabled(): Boolean {
            return false
        }
    }

    // One listener class serves all page buttons. The fragment arrives typed as Any and is cast
    // once, and the tag picks the action.
    class ButtonClickListener(private val tag: Int, private val fragment: Any) : View.OnClickListener {
        override fun onClick(view: View?) {
            fragment as MyRobotComposeFragment
            when (tag) {
                // Candidates are all robot names minus the names already in use, and the first
                // remaining one is added at 10%. For example, robots [A,B,C] with member A add B.
                // When the total is already 100 or more, the hint is shown but the member is still
                // added.
                BUTTON_ADD_MEMBER -> {
                    val robots = arrayListOf<Robot>()
                    fragment.robotViewModel.robotListLiveData.value?.data?.let {
                        robots.addAll(it)
                    }
                    val allRobots = arrayListOf<String>()
                    for (robot in robots) {
                        allRobots.add(robot.name)
                    }

                    val currentMembers = arrayListOf<ComposeMember>()
                    fragment.memberAdapter?.let { currentMembers.addAll(it.getMembersWithPercent()) }
                    for (member in currentMembers) {
                        allRobots.remove(member.name)
                    }
                    var selectedRobotId = ""
                    var selectedRobotRobotId = 0
                    // Finds ids for the first free name. If names repeat, the last matching
                    // robot's ids are used.
                    for (robot in robots) {
                        if (allRobots.isNotEmpty() && allRobots[0] == robot.name) {
                            selectedRobotId = robot.id
                            selectedRobotRobotId = robot.robotId
                        }
                    }
                    if (allRobots.isNotEmpty()) {
                        if (fragment.getTotalPercent() >= 100.0) {
                            fragment.showRatioHint()
                        }
                        currentMembers.add(ComposeMember(selectedRobotId, selectedRobotRobotId, allRobots[0], percent = 10.0))
                        fragment.memberAdapter?.run {
                            setMembers(currentMembers)
                        }
                        fragment.btn_mc_show_yield.isEnabled = true
                    } else {
                        fragment.showToast(R.string.hint_robot_rcp_no_more_robot)
                    }
                }
                // Requires a login, no zero ratio and a total of exactly 100. It then shows the
                // chart for the selected program, or for a new placeholder, filled with the typed
                // ratios.
                BUTTON_SHOW_PERFORMANCE -> {
                    if (!fragment.isLoggedIn()) return
                    if (fragment.hasZeroPercent()) {
                        fragment.showToast(R.string.hint_robot_0_percent_disallow)
                        return
                    }
                    if (fragment.getTotalPercent() == 100.0) {
                        fragment.performanceVisible = true
                        val tmpMembers = arrayListOf<ComposeMember>()
                        fragment.memberAdapter?.let { tmpMembers.addAll(it.getMembersWithPercent()) }
                        val compose = fragment.robotViewModel.composeLiveData.value ?: RobotCompose(name = fragment.getString(R.string.robot_rcp_new_program), updateTime = "")
                        if (tmpMembers.isNotEmpty()) {
                            compose.memberList.clear()
                            compose.memberList.addAll(tmpMembers)
                        }
                        fragment.showPerformance(compose, tmpMembers)
                    } else {
                        fragment.showRatioHint()
                    }
                }
                // Uses the same login, zero and total-of-100 checks as the chart button, then asks
                // for a name in a dialog prefilled with the selected program's name.
                BUTTON_SAVE_PERFORMANCE -> {
                    if (!fragment.isLoggedIn()) return
                    if (fragment.hasZeroPercent()) {
                        fragment.showToast(R.string.hint_robot_0_percent_disallow)
                        return
                    }
                    if (fragment.getTotalPercent() == 100.0) {
                        val position = fragment.programAdapter?.selectedPosition ?: 0
                        // Uses the selected program's id, or an empty string when no program is in
                        // range.
                        val selectedProgramId = if ((fragment.programAdapter?.composeList?.isNotEmpty() == true) &&
                                (position >= 0) && (position < fragment.programAdapter?.composeList?.size!!)) {
                            fragment.programAdapter?.composeList?.get(position)?.id.toString()
                        } else {
                            ""
                        }
                        val selectedProgramName = fragment.programAdapter?.getSelectedName() ?: ""

                        val layoutInflater = LayoutInflater.from(fragment.context)
                        val customView = layoutInflater.inflate(R.layout.dialog_save_robot_compose, null)
                        val inputRemark = customView.findViewById<EditText>(R.id.et_dialog_save_compose)
                        if (!TextUtils.isEmpty(selectedProgramName)) {
                            inputRemark.setText(selectedProgramName)
                        }

                        val builder = DialogBuilder(fragment.requireContext())
                        builder.setTitle(R.string.robot_rcp_compose_name)
                        builder.setCustomView(customView)
                        builder.cancelTextColor = ResourceUtils.getThemeColor(fragment.context, R.attr.dialog_cancel)
                        builder.confirmTextColor = ResourceUtils.getThemeColor(fragment.context, R.attr.dialog_confirm)
                        builder.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                        builder.setConfirmText(R.string.btn_confirm)
                        builder.setCancelText(R.string.btn_cancel)
                        // autoDismiss closes the dialog on a button press.
                        builder.autoDismiss = true
                        // SaveComposeClickListener receives the fragment, the name input and the
                        // program id; the save outcome is observed on submitResultLiveData.
                        builder.clickListener = SaveComposeClickListener(fragment, inputRemark, selectedProgramId)
                        builder.show()
                    } else {
                        val hint = fragment.getString(R.string.robot_rcp_percent_invalid_hint)
                        AppHelper.showConfirmDialog(fragment.requireContext(), "", hint)
                    }
                }
                // Clears only the members and the chart. The program selection and composeLiveData
                // are left unchanged.
                BUTTON_CLEAR_PERFORMANCE -> {
                    fragment.clearMembers()
                    fragment.performanceVisible = false
                    fragment.btn_mc_show_yield.isEnabled = false
                    fragment.cl_mc_performance.visibility = View.GONE
                }
                // Both blank-area tags run the same action: hiding the keyboard and clearing
                // focus.
                CLICK_BLANK_AREA -> {
                    fragment.hideKeyboardAndFocus()
                }
                CLICK_BLANK_AREA_LIST -> {
                    fragment.hideKeyboardAndFocus()
                }
            }
        }
    }
}
