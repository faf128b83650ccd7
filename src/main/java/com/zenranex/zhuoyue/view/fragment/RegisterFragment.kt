/*
 * Registers an account from a mobile number, a verification code and a password. Both buttons
 * reach onClick, which checks the inputs, sends the matching request through ZySDK.httpPresenter
 * and shows the inherited progress dialog; each response callback dismisses it. A successful code
 * request starts a 60-second countdown that keeps the send button disabled, and onDestroy cancels
 * that timer.
 */
package com.zenranex.zhuoyue.view.fragment

import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import com.zenranex.core.http.response.BaseResponse
import com.zenranex.zhuoyue.R
import com.zenranex.zhuoyue.ZySDK
import com.zenranex.zhuoyue.model.ClickProxy
import com.zenranex.zhuoyue.model.data.response.LoginResponse
import com.zenranex.zhuoyue.model.responseToast
import com.zenranex.zhuoyue.presenter.HttpPresenter
import com.zenranex.zhuoyue.view.LoginView
import com.zenranex.zhuoyue.view.VerifyCodeView

class RegisterFragment : BaseFragment(),
    View.OnClickListener, VerifyCodeView, LoginView {
    private lateinit var etMobile: EditText
    private lateinit var etPassword: EditText
    private lateinit var etCode: EditText
    private lateinit var btnSend: Button
    /**
     * This stays null until the first successful code request and is replaced by each new
     * countdown.
     */
    private var codeTimer: CountDownTimer? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.zhuoyue_fragment_register, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        etMobile = view.findViewById(R.id.zhuoyue_register_et_mobile)
        etCode = view.findViewById(R.id.zhuoyue_register_et_code)
        etPassword = view.findViewById(R.id.zhuoyue_register_et_password)
        btnSend = view.findViewById<Button>(R.id.zhuoyue_register_btn_code_send).apply {
            setOnClickListener(ClickProxy(this@RegisterFragment))
        }
        view.findViewById<Button>(R.id.zhuoyue_register_btn_register).apply {
            setOnClickListener(ClickProxy(this@RegisterFragment))
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.zhuoyue_register_btn_code_send -> {
                val mobile = etMobile.text.toString()
                // Only the length is checked, so any 11 characters pass, while a 10-character
                // entry is refused with a toast.
                if (mobile.length == 11) {
                    ZySDK.httpPresenter?.sendRegisterVerifyCode(
                        mobile,
                        this
                    )
                    progressDialog.show()
                } else {
                    Toast.makeText(activity, R.string.zhuoyue_title_69, Toast.LENGTH_SHORT).show()
                }
            }
            R.id.zhuoyue_register_btn_register -> {
                val mobile = etMobile.text.toString()
                val code = etCode.text.toString()
                val password = etPassword.text.toString()
                // The checks run in order and stop at the first failure, each with its own toast;
                // the password must be 6 to 16 characters inclusive, so 6 passes and 17 fails.
                if (mobile.isEmpty()) {
                    Toast.makeText(activity, R.string.zhuoyue_title_70, Toast.LENGTH_SHORT).show()
                    return
                }
                if (code.isEmpty()) {
                    Toast.makeText(activity, R.string.zhuoyue_title_71, Toast.LENGTH_SHORT).show()
                    return
                }
                if (password.length < 6 || password.length > 16) {
                    Toast.makeText(activity, R.string.zhuoyue_title_66, Toast.LENGTH_SHORT).show()
                    return
                }

                // The reply arrives through onLoginResponse, which dismisses the dialog shown just
                // after this call.
                ZySDK.httpPresenter?.register(
                    HttpPresenter.MOBILE_LOGIN, mobile, password, code, this
                )
                progressDialog.show()
            }
        }
    }

    override fun onVerifyCodeResponse(response: BaseResponse) {
        progressDialog.dismiss()
        // The countdown starts only on code "1", but the server message is toasted either way.
        if (response.code == "1") {
            startCountDown()
        }
        responseToast(activity, response.message)
    }

    override fun onLoginResponse(response: LoginResponse) {
        progressDialog.dismiss()
        realNameAuthentication(response)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the timer stops its callbacks from writing to btnSend after the fragment is
        // destroyed.
        codeTimer?.cancel()
    }

    private fun startCountDown() {
        // The timer runs 60 000 ms in total with a tick every 1 000 ms. Each tick shows whole
        // seconds left (restTime 42 500 shows "42") and keeps the button disabled until onFinish
        // enables it again.
        codeTimer = object: CountDownTimer(60 * 1000, 1000) {
            override fun onFinish() {
                btnSend.text = "重新获取"
                btnSend.isEnabled = true
            }

            override fun onTick(restTime: Long) {
                btnSend.text = (restTime / 1000).toString()
                btnSend.isEnabled = false
            }
        }.apply {
            start()
        }
    }
}
