package com.zenranex.core.utils

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.provider.Settings
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.zenranex.core.SpanClickListener
import java.util.UUID

/**
 * Application meta-data as text, "" when the key is absent.
 */
fun getMetaData(context: Context, key: String): String {
    val info = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
    return info.metaData?.get(key)?.toString() ?: ""
}

@JvmName("contextMetaData")
fun Context.getMetaData(key: String): String = getMetaData(this, key)

fun zenranexLog(msg: String) {
    Log.d("ZenranexSDK", msg)
}

/**
 * A plain waiting dialog: a spinner and a short message, built in code.
 */
fun createProgressDialog(activity: Activity): AlertDialog {
    val padding = (16 * activity.resources.displayMetrics.density).toInt()
    val layout = LinearLayout(activity)
    layout.orientation = LinearLayout.HORIZONTAL
    layout.gravity = Gravity.CENTER_VERTICAL
    layout.setPadding(padding, padding, padding, padding)
    layout.addView(ProgressBar(activity))
    val message = TextView(activity)
    message.text = "加载中..."
    message.setTextColor(Color.DKGRAY)
    message.setPadding(padding, 0, 0, 0)
    layout.addView(message)
    val dialog = AlertDialog.Builder(activity).setView(layout).create()
    dialog.setCanceledOnTouchOutside(false)
    return dialog
}

/**
 * Colours the first occurrence of each of texts in source and makes it clickable; a click hands
 * that text to listener. Set LinkMovementMethod on the TextView for the clicks to arrive.
 */
fun spannableString(source: String, color: Int, texts: List<String>, listener: SpanClickListener): SpannableString {
    val spannable = SpannableString(source)
    for (text in texts) {
        val start = source.indexOf(text)
        if (text.isEmpty() || start < 0) continue
        spannable.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                listener.onClick(text)
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.color = color
                ds.isUnderlineText = false
            }
        }, start, start + text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    return spannable
}

@JvmName("stringSpannable")
fun String.spannableString(color: Int, texts: List<String>, listener: SpanClickListener): SpannableString =
    spannableString(this, color, texts, listener)

/**
 * ANDROID_ID, or when that is empty a random id kept in the app's preferences.
 */
fun Activity.getDeviceId(): String {
    val androidId: String? = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
    if (!androidId.isNullOrEmpty()) return androidId
    val preferences = getSharedPreferences("zenranex_device", Context.MODE_PRIVATE)
    var deviceId = preferences.getString("device_id", null)
    if (deviceId.isNullOrEmpty()) {
        deviceId = UUID.randomUUID().toString()
        preferences.edit().putString("device_id", deviceId).apply()
    }
    return deviceId
}
