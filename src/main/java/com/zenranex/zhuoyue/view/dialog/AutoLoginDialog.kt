/*
 * Shows a non-cancelable dialog pinned to the top of the screen with the most recent account name,
 * and after three seconds, if it is still on screen, verifies that account's stored token through
 * the HTTP presenter. The dialog passes itself as the LoginView, so onLoginResponse receives the
 * result. That result goes through the real-name check, which depending on the init settings
 * reports login success, asks the user, or opens the ID-card verification page. Tapping the switch
 * link instead opens the token-login page and dismisses the dialog, which also cancels the pending
 * auto-login.
 */
package com.zenranex.zhuoyue.view.dialog

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.TextView

import com.zenranex.zhuoyue.R
import com.zenranex.zhuoyue.ZySDK
import com.zenranex.zhuoyue.model.createConfirmDialog
import com.zenranex.zhuoyue.model.data.response.InitResponse
import com.zenranex.zhuoyue.model.getRecentLoginName
import com.zenranex.zhuoyue.model.responseToast
import com.zenranex.zhuoyue.model.data.response.LoginResponse
import com.zenranex.zhuoyue.view.LoginView
import com.zenranex.zhuoyue.view.OnConfirmListener
import com.zenranex.zhuoyue.view.activity.LoginFragmentActivity
import com.zenranex.zhuoyue.view.fragment.BaseFragment

class AutoLoginDialog(private val activity: Activity) : AlertDialog(activity,
    R.style.Style_ZyDialog), LoginView {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    val view = LayoutInflater.from(activity)
        .inflate(R.layout.zhuoyue_dialog_auto_login2, FrameLayout(activity))
    setContentView(view)
    window?.apply {
      setGravity(Gravity.TOP)
      setWindowAnimations(R.style.Animation_Dialog_Zhuoyue_Top)
    }
    setCancelable(false)

    val tvAccount = view.findViewById<TextView>(R.id.zhuoyue_auto_login_tv_account)
    val tvSwitch = view.findViewById<TextView>(R.id.zhuoyue_auto_login_tv_switch)

    // Precondition: loginUserList is non-null and has at least one entry; the first entry is
    // treated as the most recent login.
    val loginResponse = (ZySDK.loginUserList ?: ArrayList())[0]
    tvAccount.text = loginResponse.getRecentLoginName()

    tvSwitch.setOnClickListener {
      // 切换账号
      startTokenLoginFragment()
      dismiss()
    }

    // Posts to the current thread's looper, which must exist because of the non-null assertion; 3
    // * 1000L gives a 3000 ms delay.
    Handler(Looper.myLooper()!!).postDelayed({
      // 三秒后若弹窗仍在显示，则用令牌自动登录
      if (isShowing) {
        ZySDK.httpPresenter?.verifyTokenLogin(loginResponse.loginType,
            loginResponse.token, this)
      }
    }, 3 * 1000L)
  }

  /**
   * The dialog is dismissed on every response; any confirm dialog raised during the real-name
   * check is built on the activity, so it stays up.
   */
  override fun onLoginResponse(response: LoginResponse) {
    realNameAuthentication(response)
    if (response.code == LoginResponse.TOKEN_INVALID) {
      startTokenLoginFragment()
    }
    dismiss()
  }

  private fun realNameAuthentication(response: LoginResponse) {
    // Only one path yields false: code "1", not verified, identity set to mandatory. Every other
    // path, including non-"1" codes, toasts the server message.
    val needToast = if (response.code == "1") {
      if (response.isidverify == LoginResponse.STATE_NOT_REAL_NAME_AUTHENTICATION) {
        // 未实名认证
        when (ZySDK.initData?.settings?.identity) {
          InitResponse.SETTINGS_SUGGEST_REAL_NAME_AUTHENTICATION -> {
            // 可选实名
            createConfirmDialog(activity, false, "是否去实名?", true,
                object : OnConfirmListener {
                  override fun dialogConfirm() {
                    startIdCardVerifyFragment()
                  }

                  override fun dialogCancel() {
                    // Declining real-name verification still completes the login.
                    ZySDK.onLoginSuccess(response)
                  }
                }).show()
            true
          }

          InitResponse.SETTINGS_MUST_REAL_NAME_AUTHENTICATION -> {
            // 强制实名
            startIdCardVerifyFragment()
            false
          }

          else -> {
            // identity为其它值，则忽略实名操作
            ZySDK.onLoginSuccess(response)
            true
          }
        }
      } else {
        // 已实名认证
        ZySDK.onLoginSuccess(response)
        true
      }
    } else {
      true
    }

    if (needToast) {
      responseToast(activity, response.message)
    }
  }

  /**
   * Both page launchers open the same activity and choose the page through the "fragment" extra.
   */
  private fun startTokenLoginFragment() {
    val intent = Intent(activity, LoginFragmentActivity::class.java)
    // 1: 令牌登录页
    intent.putExtra("fragment", BaseFragment.TOKEN_LOGIN)
    activity.startActivity(intent)
  }

  private fun startIdCardVerifyFragment() {
    val intent = Intent(activity, LoginFragmentActivity::class.java)
    // 2: 实名认证页
    intent.putExtra("fragment", BaseFragment.ID_CARD_VERIFY)
    activity.startActivity(intent)
  }
}
