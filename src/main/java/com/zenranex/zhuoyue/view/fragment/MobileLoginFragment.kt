/*
 * Lets a user request a verification code for a mobile number, log in with that number and code,
 * or open a registration screen. All three clickable views go through one onClick, which checks
 * the input, calls the SDK's HTTP presenter with this fragment as callback, and shows the progress
 * dialog. The presenter answers through onVerifyCodeResponse and onLoginResponse, which both
 * dismiss the dialog. A successful code request starts a 60-second countdown on the send button,
 * kept in codeTimer so onDestroy can cancel it.
 */
package com.zenranex.zhuoyue.view.fragment

import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.zenranex.core.http.response.BaseResponse
import com.zenranex.zhuoyue.R
import com.zenranex.zhuoyue.ZySDK
import com.zenranex.zhuoyue.model.ClickProxy
import com.zenranex.zhuoyue.model.data.response.LoginResponse
import com.zenranex.zhuoyue.model.responseToast
import com.zenranex.zhuoyue.model.startFragment
import com.zenranex.zhuoyue.presenter.HttpPresenter
import com.zenranex.zhuoyue.view.LoginView
import com.zenranex.zhuoyue.view.VerifyCodeView

class MobileLoginFragment : BaseFragment(), View.OnClickListener, VerifyCodeView, LoginView {

    /**
     * Null until the first successful code request; each success replaces it with a new running
     * timer.
     */
    private var codeTimer: CountDownTimer? = null

    private lateinit var etMobile: EditText
    private lateinit var etCode: EditText
    private lateinit var btnSend: Button

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.zhuoyue_fragment_mobile_login, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        etMobile = view.findViewById(R.id.zhuoyue_mobile_et_mobile)
        etCode = view.findViewById(R.id.zhuoyue_mobile_et_code)
        btnSend = view.findViewById(R.id.zhuoyue_mobile_btn_code_send)
        val btnLogin = view.findViewById<Button>(R.id.zhuoyue_mobile_btn_login)
        val tvRegister = view.findViewById<TextView>(R.id.zhuoyue_mobile_tv_go_register)
        btnSend.setOnClickListener(ClickProxy(this))
        btnLogin.setOnClickListener(ClickProxy(this))
        tvRegister.setOnClickListener(ClickProxy(this))
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.zhuoyue_mobile_btn_code_send -> {
                val mobile = etMobile.text.toString()
                // Only the length is checked here: exactly 11 characters. Any other length shows a
                // prompt and sends nothing.
                if (mobile.length != 11) {
                    Toast.makeText(activity, R.string.zhuoyue_title_69, Toast.LENGTH_SHORT).show()
                } else {
                    ZySDK.httpPresenter?.sendLoginVerifyCode(mobile, this)
                    progressDialog.show()
                }
            }

            R.id.zhuoyue_mobile_btn_login -> {
                val mobile = etMobile.text.toString()
                val code = etCode.text.toString()
                // Login only requires both fields to be non-empty, checking the mobile first.
                if (mobile.isEmpty()) {
                    Toast.makeText(activity, R.string.zhuoyue_title_70, Toast.LENGTH_SHORT).show()
                    return
                }
                if (code.isEmpty()) {
                    Toast.makeText(activity, R.string.zhuoyue_title_71, Toast.LENGTH_SHORT).show()
                    return
                }
                ZySDK.httpPresenter?.mobileLogin(HttpPresenter.MOBILE_LOGIN, mobile, code, this)
                progressDialog.show()
            }

            R.id.zhuoyue_mobile_tv_go_register -> {
                val bundle = Bundle()
                // The title reaches RegisterFragment through the bundle under the key "title".
                bundle.putString("title", "注册")
                startFragment(this, bundle, RegisterFragment())
            }
        }
    }

    override fun onVerifyCodeResponse(response: BaseResponse) {
        progressDialog.dismiss()
        if (response.code == "1") {
            startCountDown()
        }
        // The toast uses a format-string resource with the server message filled in. It is shown
        // whether or not the request succeeded.
        val msgTemp: String = resources.getString(R.string.zhuoyue_title_73)
        val msg = String.format(msgTemp, response.message)
        responseToast(activity, msg)
    }

    override fun onLoginResponse(response: LoginResponse) {
        progressDialog.dismiss()
        // Every login result, success or failure, is passed unchanged to realNameAuthentication.
        realNameAuthentication(response)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling stops further ticks, so the timer no longer updates btnSend after the
        // fragment is destroyed.
        codeTimer?.cancel()
    }

    private fun startCountDown() {
        // Runs 60000 ms with a tick every 1000 ms. Each tick shows the whole seconds left by
        // integer division, so 45300 ms remaining shows "45", and keeps the button disabled.
        // onFinish restores a fixed label and re-enables the button.
        codeTimer = object : CountDownTimer(1000 * 60, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                btnSend.text = (millisUntilFinished / 1000).toString()
                btnSend.isEnabled = false
            }

            override fun onFinish() {
                btnSend.text = "重新获取"
                btnSend.isEnabled = true
            }
        }.apply { start() }
    }
}
