/*
 * Shared helpers for the SDK's login and account screens. They cover toasts, Base64 and escape
 * decoding, mobile and email checks, time and device strings, and fragment navigation. The
 * settings list and the third-party login icon list are both built in full, then pruned by
 * disableLogin using a name-to-entry map. Dialog buttons go through ClickProxy so double taps fire
 * once. startFragment and Fragment.finish push and pop screens in the login container.
 */
package com.zenranex.zhuoyue.model

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.support.v4.app.Fragment
import android.text.TextUtils
import android.util.Base64
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import com.zenranex.zhuoyue.R
import com.zenranex.zhuoyue.model.data.SettingData
import com.zenranex.zhuoyue.model.data.response.BindInfoRps
import com.zenranex.zhuoyue.model.data.response.LoginResponse
import com.zenranex.zhuoyue.presenter.HttpPresenter
import com.zenranex.zhuoyue.view.OnConfirmListener
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

const val QQ_APP_ID_KEY = "QQ_APP_ID"
const val WX_APP_ID_KEY = "WX_APP_ID"
const val WX_PARTNER_ID_KEY = "WX_PARTNER_ID"

fun zyLog(msg: String) {
    Log.d("ZhuoyueSDK", msg)
}

fun responseToast(activity: Activity?, msg: String) {
    if (msg.isNotEmpty()) {
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
    }
}

/**
 * A null receiver yields an empty list. Only entries with a non-empty password and a loginType
 * starting with "2" are kept, in order.
 */
fun List<LoginResponse>?.convert2pwdList(): MutableList<LoginResponse> {
    val list = ArrayList<LoginResponse>()
    this?.forEach { resp ->
        if (!TextUtils.isEmpty(resp.password) && resp.loginType.startsWith("2")) {
            list.add(resp)
        }
    }
    return list
}

fun BindInfoRps.toSettingList(disableList: List<String>?) = arrayListOf<SettingData>().also { list ->
    list.add(SettingData(SettingData.SETTING_TYPE_BIND_MOBILE, "绑定手机", mobile, false))
    list.add(SettingData(SettingData.SETTING_TYPE_BIND_QQ, "绑定QQ", qq, false))
    list.add(SettingData(SettingData.SETTING_TYPE_BIND_WEIXIN, "绑定微信", weixin, false))
    list.add(SettingData(SettingData.SETTING_TYPE_BIND_WEIBO, "绑定微博", weibo, true))

    list.add(SettingData(SettingData.SETTING_TYPE_RESET_PASS, "重置密码", "", false))
    list.add(SettingData(SettingData.SETTING_TYPE_MODIFY_PASS, "修改密码", "", false))
    list.add(SettingData(SettingData.SETTING_TYPE_USER_FEEDBACK, "用户反馈", "", false))
    list.add(SettingData(SettingData.SETTING_TYPE_ABOUT_US, "关于我们", "", false))

    // The map is built before any removal, so indices 1 to 3 still point at the QQ, WeChat and
    // Weibo rows.
    disableLogin(
        list,
        mapOf(
            "qq" to list[1],
            "weixin" to list[2],
            "weibo" to list[3]
        ), disableList)
}

fun createThirdLoginList(disableList: List<String>?): MutableList<Int> = arrayListOf(
    R.mipmap.zhuoyue_icon_qq_login,
    R.mipmap.zhuoyue_icon_wx_login,
    R.mipmap.zhuoyue_icon_weibo_login
).also { list ->
    disableLogin(
        list,
        mapOf(
            "qq" to list[0],
            "weixin" to list[1],
            "weibo" to list[2]
        ), disableList)
}

/**
 * Each name in disableList that is found in the map removes the first element equal to its entry.
 * Unknown names are skipped, and a null list changes nothing. The cast requires loginList to be
 * mutable at runtime.
 */
fun disableLogin(loginList: List<*>, map: Map<String, Any?>, disableList: List<String>?){
    disableList?.forEach {
        map[it]?.let { obj ->
            (loginList as MutableCollection<Any?>).remove(obj)
        }
    }
}

fun toFormatMobile(mobile: String, context: Context): String {
    // Only an 11-character value is masked: for 13812345678 the format gets 138 and 5678. Anything
    // else gets the same fixed text that toBindName returns for an empty value.
    return if (mobile.length == 11) {
        String.format(
            context.resources.getString(R.string.zhuoyue_bind_mobile01),
            mobile.substring(0, 3),
            mobile.substring(7, 11)
        )
    } else {
        "未绑定"
    }
}

fun toBindName(value: String) = if (TextUtils.isEmpty(value)) "未绑定" else "已绑定"

fun LoginResponse.getRecentLoginName(): String = let { loginUser ->
    when(loginUser.loginType){
        // Third-party logins show the Base64-decoded nickname; a null nickname becomes an empty
        // string.
        HttpPresenter.WEIBO_LOGIN_OR_BIND, HttpPresenter.WX_LOGIN_OR_BIND, HttpPresenter.QQ_LOGIN_OR_BIND -> {
            (loginUser.thirdnickname ?: "").baseDecode()
        }
        HttpPresenter.EMAIL_LOGIN -> loginUser.email
        HttpPresenter.QUICK_LOGIN -> loginUser.realaccountname
        else -> loginUser.mobile
    }
}

fun createConfirmDialog(
    activity: Activity?,
    cancelable: Boolean,
    title: String,
    showNo: Boolean,
    confirmListener: OnConfirmListener
): AlertDialog {
    // With a non-null root, inflate attaches the layout to the new FrameLayout and returns that
    // frame, so the lookups below search inside it.
    val view = LayoutInflater.from(activity).inflate(R.layout.zhuoyue_dialog_confirm, activity?.let {
        FrameLayout(it)
    })
    val mTitleTV = view.findViewById<TextView>(R.id.zhuoyue_tv_title_confirm)
    val mYesBtn = view.findViewById<Button>(R.id.zhuoyue_btn_confirm_yes)
    val mNoBtn = view.findViewById<Button>(R.id.zhuoyue_btn_confirm_no)

    // The no button is only ever made visible, never hidden, so without showNo it keeps the
    // layout's visibility.
    if (showNo) {
        mNoBtn.visibility = View.VISIBLE
    }

    mTitleTV.text = title
    val builder = AlertDialog.Builder(activity, R.style.Style_ZyDialog)
    builder.setView(view)
    builder.setCancelable(cancelable)
    // The dialog is created before the listeners so their lambdas can capture and dismiss it after
    // running the callback.
    val dialog = builder.create()

    mYesBtn.setOnClickListener(ClickProxy {
        confirmListener.dialogConfirm()
        dialog.dismiss()
    })
    mNoBtn.setOnClickListener(ClickProxy {
        confirmListener.dialogCancel()
        dialog.dismiss()
    })

    return dialog
}

fun Activity.getRootView(): FrameLayout = this.findViewById<FrameLayout>(android.R.id.content)

fun formatTime(second: Long): String {
    // Takes epoch seconds, multiplies them to milliseconds and formats them in the default locale
    // and time zone.
    return SimpleDateFormat(
        "yyyy-MM-dd HH:mm:ss",
        Locale.getDefault()
    ).format(Date(second * 1000))
}

fun Activity.getPhoneInfo(): String {
    val dm = DisplayMetrics()
    windowManager.defaultDisplay
        .getMetrics(dm)
    val build = StringBuilder()
    // If a package lookup throws, the fields already appended are kept and the rest are skipped.
    try {
        build.append("packagename:" + packageName)
        build.append(
            ";versionCode:" + packageManager.getPackageInfo(
                packageName,
                0
            ).versionCode
        )
        build.append(
            ";versionName:" + packageManager.getPackageInfo(
                packageName,
                0
            ).versionName
        )
        build.append(";widthPixels:" + dm.widthPixels)
        build.append(";heightPixels:" + dm.heightPixels)
        build.append(";brand:" + Build.BRAND)
        build.append(";device:" + Build.DEVICE)
        build.append(";time:" + Build.TIME)
        build.append(";version.release:" + Build.VERSION.RELEASE)
        build.append(";version.sdk:" + Build.VERSION.SDK)
        build.append(";version.sdk_int:" + Build.VERSION.SDK_INT)
    } catch (e: PackageManager.NameNotFoundException) {
        e.printStackTrace()
    }
    val phoneInfo = build.toString()
    // Results over 300 characters are cut to their first 299.
    return if (phoneInfo.length > 300) phoneInfo.substring(0, 299) else phoneInfo
}

fun String.baseDecode(): String =
    try{
        // Any failure, such as invalid Base64, yields an empty string. The bytes are read with the
        // platform default charset.
        String(Base64.decode(this, Base64.NO_WRAP))
    } catch (e: Exception) {
        ""
    }

fun String.baseEncode(): String =
    try{
        Base64.encodeToString(toByteArray(), Base64.NO_WRAP)
    } catch (e: Exception) {
        ""
    }

/**
 * Matches exactly 11 digits: a leading 1, one digit from the bracket set, then nine more.
 */
fun String.isMobile() = checkRex(
    this,
    "^1[3589746]\\d{9}$"
)

/**
 * The local part is alphanumeric runs, each optionally followed by one -, | or . character, and it
 * must end alphanumeric. The domain needs a dot and a final label of at least two letters.
 */
fun String.isEmail() = checkRex(
    this,
    "^([a-z0-9A-Z]+[-|\\.]?)+[a-z0-9A-Z]@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}\$"
)

private fun checkRex(str: String, rex: String) = Regex(rex).matches(str)

fun String.ascii2native(): String {
    val text = this
    if (text.isEmpty()) {
        return ""
    }
    // Only text starting with a backslash is treated as escapes; any other text returns unchanged.
    if (!text.startsWith("\\")){
        return text
    }
    val sb = StringBuilder()
    val code = text.split(Regex("\\\\u"))
    for (chr in code) {
        if (chr != "") {
            sb.append(Integer.parseInt(chr, 16).toChar())
        }
    }
    return sb.toString()
}

fun startFragment(from: Fragment, bundle: Bundle, fragment: Fragment) {
    // The new fragment replaces the login container's content and goes on the back stack, so
    // finish() returns to the caller. Without a fragment manager, only the arguments get set.
    fragment.arguments = bundle
    // 跳转下一个fragment
    from.fragmentManager?.beginTransaction()
        ?.setCustomAnimations(
            R.anim.zhuoyue_slide_right_in,
            R.anim.zhuoyue_slide_left_out,
            R.anim.zhuoyue_slide_left_in,
            R.anim.zhuoyue_slide_right_out
        )
        ?.replace(R.id.zhuoyue_login_cl_fragment_container, fragment)
        ?.addToBackStack(null)
        ?.commit()
}

fun Fragment.finish() {
    // Uses the activity's back handling, which by default pops the fragment back stack before
    // finishing. A detached fragment does nothing.
    activity?.onBackPressed()
}
