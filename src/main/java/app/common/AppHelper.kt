package app.common

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.TypedArray
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import app.ui.callbacks.ItemSelectListener
import app.ui.callbacks.widgets.DialogBuilder
import cn.taldetix.pegasusinvest.data.model.InvestProduct
import cn.taldetix.pegasusinvest.data.model.KLineResult
import cn.taldetix.pegasusinvest.data.model.StrategyProduct
import cn.taldetix.pegasusinvest.data.model.UserInfo
import cn.taldetix.pegasusinvest.data.model.WxLoginInfo
import cn.taldetix.pegasusinvest.ui.base.widget.DropdownPopWindow
import com.lighthorse.tmzt.R
import java.io.File
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale
import java.util.UUID
import java.util.regex.Pattern
import kotlin.math.abs

object AppHelper {
    /** The helper itself, for the callers that reach it as AppHelper.instance. */
    val instance: AppHelper get() = this

    /**
     * 获取申购的股票列表
     */
    var investProducts: MutableList<InvestProduct> = ArrayList()

    /**
     * 私募证券
     */
    var strategyProducts: MutableList<StrategyProduct> = ArrayList()

    
    var lastKLine: KLineResult? = null

    var enabled: Boolean = false

    /** Whether the user is authorised (cusAuthStatus 2); set by the main screen. */
    var flag: Boolean = false

    var loggedIn: Boolean = false

    var token: String = ""

    var wxLoginInfo: WxLoginInfo? = null

    var userInfo: UserInfo? = null

    var language: String = ""

    
    var resetPwdCodeSentTime: Long = 0L // 上次发送找回密码验证码的时间

    
    var emailCodeSentTime: Long = 0L // 上次发送邮箱验证码的时间

    
    var loginCodeSentTime: Long = 0 // 上次发送登录验证码的时间

    
    var registerCodeSentTime: Long = 0 // 上次发送注册验证码的时间

    
    var titleBarHeight: Int = 0

    var authorized: Boolean = false

    var reopenUserTab: Boolean = false

    var priceScale: Float = 0f

    /**
     * 获取行情颜色
     * @param value 判断的值
     * @param expect 期望值
     */
    fun getTrendColor(
        context: Context?,
        value: Double,
        expect: Double = 0.0,
        quoteType: Int = 0
    ): Int {
        var type = quoteType
        // A quoteType of 0 means "use the theme's even color" for the no-change case.
        if (type == 0) {
            type = R.attr.even_color
        }
        val evenColorId: Int = type
        val quoteColorId: Int
        // A zero value is always shown as even, whatever expect is. For example value 0.0 with
        // expect -1.0 is still even, not up.
        if (abs(value) == 0.0) {
            quoteColorId = evenColorId
        } else {
            // Double.compareTo returns only -1, 0 or 1, so the else branch covers equality.
            quoteColorId = when (value.compareTo(expect)) {
                -1 -> R.attr.down_color
                1 -> R.attr.up_color
                else -> evenColorId
            }
        }
        val resId = intArrayOf(quoteColorId)
        val colors = if (context == null) {
            intArrayOf(Color.DKGRAY)
        } else {
            val colorAttr: TypedArray = context.obtainStyledAttributes(resId)
            val s = IntArray(1) { index -> colorAttr.getColor(index, Color.DKGRAY) }
            colorAttr.recycle()
            s
        }
        return colors[0]
    }

    fun getDeviceInfo(): String {
        // 厂商
        val manufacturer = Build.MANUFACTURER
        // 机型
        val model = Build.MODEL
        // 系统版本号
        val release = Build.VERSION.RELEASE
        // 输出：手机厂商_手机型号_系统版本号
        return "${manufacturer}_${model}_Android${release}"
    }

    /**
     * 获取应用安装的Uuid
     */
    fun getDeviceUuid(context: Context): String {
        // The same preferences file and key are read by other methods, so renaming either would
        // lose the stored id.
        val SPname = "sp_data"
        val sharedPreferences = context.getSharedPreferences(SPname, 0)
        var uuid = sharedPreferences.getString("device_uuid", "") ?: ""
        // On first run a random id is generated, written to the file path and saved to
        // preferences. Later runs only rewrite the external file when it is missing or empty.
        if (TextUtils.isEmpty(uuid)) {
            if (TextUtils.isEmpty(uuid)) {
                //app安装后第一次会为空
                uuid = UUID.randomUUID().toString()
                writeUuidFile(uuidFilePath(context), uuid)
            }
            PreferencesUtils.putString2(context, SPname, "device_uuid", uuid)
        } else {
            val path = uuidFilePath(context)
            // The cast to Activity throws for non-activity contexts. That is caught here, and the
            // stored id is still returned.
            try {
                //如果有读写权限
                val hasWritePermission =
                    PermissionChecker.hasPermission(
                        context as Activity,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    )
                val hasReadPermission =
                    PermissionChecker.hasPermission(
                        context as Activity,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                    )
                if (hasWritePermission && hasReadPermission) {
                    val cacheFile = File(path)
                    //文件不存在或长度为0时写入
                    if (!cacheFile.exists() || cacheFile.length() == 0L) {
                        writeUuidFile(path, uuid)
                    }
                }
            } catch (_: Exception) {
            }
        }
        return uuid
    }


    /**
     * 密码合规
     */
    fun isPasswordValid(context: Context, pwd: String): Boolean {
        //密码不允许为空判定
        if (TextUtils.isEmpty(pwd)) {
            Toast.makeText(context, R.string.hint_pwd_empty, Toast.LENGTH_SHORT).show()
            return false
        }
        // 组合
        // 字母+数字
        val regex1 = "^(?=.*[A-Za-z])(?=.*[0-9]).{8,16}$"
        // 字母+符号
        val regex2 = "^(?=.*[A-Za-z])(?=.*[$@\$#!%*?&]).{8,16}$"
        // 数字+符号
        val regex3 = "(?=.*[0-9])(?=.*[$@\$#!%*?&]).{8,16}$"
        // 字母+数字+符号
        val regex4 = "^(?=.*[A-Za-z])(?=.*[0-9])(?=.*[$@\$#!%*?&]).{8,16}$"
        // Accepts 8 to 16 characters containing at least two of the three classes: letters, digits
        // and the listed symbols. For example "abc12345" passes and "abcdefgh" fails.
        if (Pattern.matches(regex1, pwd)
            || Pattern.matches(regex2, pwd)
            || Pattern.matches(regex3, pwd)
            || Pattern.matches(regex4, pwd)
        ) {
            return true
        }
        Toast.makeText(context, R.string.set_pwd_rule, Toast.LENGTH_SHORT).show()
        return false
    }

    /**
     * Session fields and product lists are reset, but language, the timestamps and the device
     * id are kept.
     */
    fun clearUserData() {
        loggedIn = false
        token = ""
        investProducts.clear()
        strategyProducts.clear()
        wxLoginInfo = null
        userInfo = null
    }

    fun saveSessionCode(context: Context, sessionCode: String) {
        PreferencesUtils.putString2(
            context,
            "sp_data",
            "session_code_release",
            sessionCode
        )
    }

    fun sendLocalBroadcast(context: Context?, intent: Intent) {
        val manager = LocalBroadcastManager.getInstance(context!!)
        manager.sendBroadcast(intent)
    }

    fun sendLocalBroadcastAction(context: Context?, action: String?) {
        val broadcast = Intent(action)
        val manager = LocalBroadcastManager.getInstance(context!!)
        manager.sendBroadcast(broadcast)
    }

    fun showDatePicker(
        context: Context,
        dateView: TextView,
        datePattern: String = "yyyy-MM-dd",
        limitMinDate: Boolean = false,
        method: (date: String) -> Boolean
    ) {
        // The displayed text is reparsed with the same pattern, so the picker opens on the shown
        // date. If the text is empty or invalid it opens on today.
        val dateFormat = SimpleDateFormat(datePattern, Locale.CHINA)

        val currentDate = dateView.text.toString()
        //日期是否有效
        var dateValid = false
        if (!TextUtils.isEmpty(currentDate)) {
            val validFormat: SimpleDateFormat = SimpleDateFormat(datePattern, Locale.SIMPLIFIED_CHINESE)
            //不宽松解析
            validFormat.isLenient = false
            //一定能被格式化，才能证明字符串内容是日期.
            try {
                validFormat.format(validFormat.parse(currentDate))
                dateValid = true
            } catch (_: java.lang.Exception) {
            }
        }
        var calendar = Calendar.getInstance()
        if (dateValid) {
            try {
                calendar.time = dateFormat.parse(currentDate)
            } catch (e: ParseException) {
                e.printStackTrace()
            }
        }
        val year = calendar[Calendar.YEAR]
        val month = calendar[Calendar.MONTH]
        val day = calendar[Calendar.DAY_OF_MONTH]
        val dialog = DatePickerDialog(
            context,
            AlertDialog.THEME_DEVICE_DEFAULT_DARK, DatePickedListener(
                calendar, dateFormat, method, dateView
            ), year, month, day
        )
        // The minimum is the initially shown date, or now when the text was not a valid date.
        if (limitMinDate) {
            dialog.datePicker.minDate = calendar.timeInMillis
        }
        dialog.show()
    }

    fun showConfirmDialog(
        context: Context,
        title: String? = "",
        content: String,
        listener: View.OnClickListener? = null,
        gravity: Int = Gravity.CENTER
    ) {
        val builder = DialogBuilder(context)
        builder.title = title
        builder.message = content
        val resId = intArrayOf(R.attr.dialog_confirm)
        val colorAttr: TypedArray = context.obtainStyledAttributes(resId)
        val colors = IntArray(1) { index -> colorAttr.getColor(index, Color.DKGRAY) }
        colorAttr.recycle()
        val colorConfirm: Int = colors[0]
        builder.confirmTextColor = colorConfirm
        builder.gravity = gravity
        builder.setConfirmText(R.string.btn_confirm)
        builder.showCancelButton = false
        builder.cancelable = false
        val clickListener = DialogClickListener(listener)
        builder.clickListener = clickListener
        builder.show()
    }

    //返回1:第二个版本较新
    //返回-1:第一个版本较新，或对比长度不大于0
    //返回0:版本相同
    fun compareVersions(oldVers: Array<String>, newVers: Array<String>, length: Int): Int {
        var result = -1
        for (idx in 0..<length) {
            val oldVal = oldVers[idx].toInt()
            val newVal = newVers[idx].toInt()
            if (oldVal < newVal) {
                //需要升级
                return 1
            } else if (oldVal > newVal) {
                return -1
            }
            result = 0
        }
        //等于0,不需升级
        return result
    }

    /**
     * 均值
     * length:移动均值的宽度。
     * dailyPrices：原始数值。
     */
    fun movingAverage(dailyPrices: List<Double>, length: Int): List<Double> {
        //原始数据数量
        val count = dailyPrices.size
        val meanVal: MutableList<Double> = ArrayList<Double>()
        // Entry i is the sum of items i-length+1..i divided by length. For i < length it is 0.0.
        // For example [1,2,3,4] with length 2 gives [0.0, 0.0, 2.5, 3.5]. A length of 0 yields
        // NaN.
        for (i in 0..<count) {
            var allSum = 0.0
            /**
             * length:移动均值的宽度。
             * count：原始数值的数量。
             * 序列足够，其长度大于前段序号就可以。
             */
            if (length <= i && count >= i) {
                var r = i
                var k = length - 1
                while (k >= 0) {
                    allSum += dailyPrices[r]
                    k--
                    r--
                }
            }
            //当前值 = 前length个值之和 / length
            meanVal.add(allSum / length)
        }
        return meanVal
    }

    fun callPhone(activity: Activity, phoneNum: String) {
        //如果当前权限没有允许
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE)
            != PackageManager.PERMISSION_GRANTED
        ) {
            //申请权限（检查结果的会调用onRequestPermissionsResult方法）
            val permissions = arrayOf(Manifest.permission.CALL_PHONE)
            // 102 is the request code the activity's onRequestPermissionsResult sees. The call is
            // not retried after the grant.
            ActivityCompat.requestPermissions(activity, permissions, 102)
        } else {
            //已经申请权限，进行拨号
            val intent = Intent(Intent.ACTION_DIAL)
            //可以跳转页面，加入这个flag
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            //已带tel://前缀的号码直接使用，否则加上前缀
            if (!TextUtils.isEmpty(phoneNum)) {
                intent.setData(
                    if (phoneNum.lowercase(Locale.getDefault())
                            .startsWith("tel://")
                    ) Uri.parse(phoneNum) else Uri.parse("tel://$phoneNum")
                )
            } else {
                intent.setData(Uri.parse("tel://" + phoneNum))
            }
            //开始跳转
            activity.startActivity(intent)
        }
    }

    private fun uuidFilePath(context: Context): String {
        var appPath = ""
        // The external storage root is used as the prefix only when storage is mounted or not
        // removable and an external cache dir exists. Otherwise the path is relative.
        if ((Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()
                    || !Environment.isExternalStorageRemovable()) && context.externalCacheDir != null
        ) {
            appPath = Environment.getExternalStorageDirectory().path + File.separator
        }
        return appPath + "_system_imp_data_tmtz.sys"
    }

    /** Opens the address in the browser (an upgrade that is not an apk). */
    fun openUrl(context: Context, url: String?) {
        if (url.isNullOrEmpty()) return
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    /** Size in bytes of the content behind the uri, -1 when it cannot be read. */
    fun getFileSize(context: Context, uri: Uri): Long {
        if ("file" == uri.scheme) return File(uri.path ?: "").length()
        return try {
            context.contentResolver.openAssetFileDescriptor(uri, "r")?.use { it.length } ?: -1L
        } catch (e: Exception) {
            -1L
        }
    }

    /**
     * A dialog with a custom view whose confirm button runs [confirmAction] and closes the
     * dialog only when it returns true; the cancel button goes to [cancelListener].
     */
    fun showCustomDialog(
        context: Context,
        view: View,
        confirmText: String,
        cancelListener: DialogInterface.OnClickListener?,
        confirmAction: () -> Boolean
    ): androidx.appcompat.app.AlertDialog {
        val dialog = androidx.appcompat.app.AlertDialog.Builder(context)
            .setView(view)
            .setPositiveButton(confirmText, null)
            .setNegativeButton(R.string.btn_cancel, cancelListener)
            .setCancelable(false)
            .create()
        dialog.show()
        val confirmListener = ConfirmClickListener(confirmAction)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
            confirmListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE)
        }
        return dialog
    }

    /**
     * 外存--永久驻留。
     */
    fun writeUuidFile(path: String, content: String) {
        try {
            FileUtils.writeToFile(path, content, false)
        } catch (e: RuntimeException) {
        }
    }

    /**
     *  下拉菜单
     * @param context 上下文
     * @param items  条目文本
     * @param anchor 锚点view
     * @param itemCallback 条目点击监听
     */
    fun showDropdown(
        context: Context,
        items: List<String>,
        anchor: TextView,
        itemCallback: ItemSelectListener<String>?
    ) {
        val currentText = anchor.text.toString()
        val window = DropdownPopWindow(
            context,
            items,
            currentText
        )
        window.selectListener = DropdownItemCallback(anchor, items, itemCallback)
        window.setBackgroundDrawable(context.getDrawable(R.drawable.bg_round_fill_8dp))
        // The popup width matches the anchor. The anchor's current text is passed so the matching
        // item can be marked.
        window.setWidth(anchor.width)
        window.showAsDropDown(anchor)
    }

    class DropdownItemCallback(
        private val view: TextView,
        private val items: List<String>,
        private val itemCallback: ItemSelectListener<String>?) : ItemSelectListener<String> {
        /**
         * The anchor shows items[position] before the caller's listener runs, so the listener sees
         * the updated text.
         */
        override fun onItemSelected(holder: RecyclerView.ViewHolder?, bean: String, position: Int) {
            view.text = items[position]
            itemCallback?.onItemSelected(holder, bean, position)
        }
    }
}
