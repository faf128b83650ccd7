/*
 * Runs a password reset for the phone number passed in the fragment's "mobile" argument. A
 * verification code is requested as soon as the view is created and again from the send button,
 * then the entered code and new password are submitted. Each request shows the progress dialog,
 * and the presenter's callbacks into the VerifyCodeView, ModifyPwdView and LoginView methods here
 * dismiss it. A successful reset updates the stored login user's password and then logs in with
 * the new password, so the dialog stays up until the login response arrives. A successful code
 * request starts a 60-second timer that locks the send button.
 */
package com.zenranex.zhuoyue.view.fragment

import android.os.Bundle
import android.os.CountDownTimer
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Toast

import com.zenranex.core.http.response.BaseResponse
import com.zenranex.zhuoyue.R
import com.zenranex.zhuoyue.ZySDK
import com.zenranex.zhuoyue.model.ClickProxy
import com.zenranex.zhuoyue.model.responseToast
import com.zenranex.zhuoyue.model.data.response.LoginResponse
import com.zenranex.zhuoyue.presenter.HttpPresenter
import com.zenranex.zhuoyue.view.LoginView
import com.zenranex.zhuoyue.view.ModifyPwdView
import com.zenranex.zhuoyue.view.VerifyCodeView
import com.zenranex.zhuoyue.view.widget.EtShowCheckedListener

class ResetPwdFragment : BaseFragment(), View.OnClickListener, VerifyCodeView, ModifyPwdView,
    LoginView {

    private lateinit var btnSend: Button
    private lateinit var cbShowPassword: CheckBox
    private lateinit var etCode: EditText
    private lateinit var etPassword: EditText

    /**
     * Empty when the argument is missing, and it is still passed to the presenter as both of its
     * first two arguments.
     */
    private var mobile = ""
    /**
     * Kept so that onDestroy can cancel the countdown.
     */
    private var codeTimer: CountDownTimer? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.zhuoyue_fragment_reset_password, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        btnSend = view.findViewById(R.id.zhuoyue_resetpass_btn_code_send)
        cbShowPassword = view.findViewById(R.id.zhuoyue_resetpass_cb_show_password)
        etCode = view.findViewById(R.id.zhuoyue_resetpass_et_code)
        etPassword = view.findViewById(R.id.zhuoyue_resetpass_et_new_password)
        val btnReset: Button = view.findViewById(R.id.zhuoyue_resetpass_btn_reset)
        btnSend.setOnClickListener(ClickProxy(this))
        btnReset.setOnClickListener(ClickProxy(this))
        cbShowPassword.setOnCheckedChangeListener(EtShowCheckedListener(etPassword))

        mobile = arguments?.getString("mobile") ?: ""

        //验证码
        ZySDK.httpPresenter?.sendResetVerifyCode(mobile, mobile, this)
        // Dismissed in onVerifyCodeResponse.
        progressDialog.show()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.zhuoyue_resetpass_btn_code_send -> {
                ZySDK.httpPresenter?.sendResetVerifyCode(mobile, mobile, this)
                progressDialog.show()
            }
            R.id.zhuoyue_resetpass_btn_reset -> {
                val code = etCode.text.toString()
                val password = etPassword.text.toString()
                // The code is checked before the password, so if both are empty only the code
                // toast shows. Values are not trimmed, so a field holding only spaces passes.
                when {
                    TextUtils.isEmpty(code) -> {
                        Toast.makeText(activity, R.string.zhuoyue_title_71, Toast.LENGTH_SHORT)
                            .show()
                        return
                    }
                    TextUtils.isEmpty(password) -> {
                        Toast.makeText(activity, R.string.zhuoyue_title_64, Toast.LENGTH_SHORT)
                            .show()
                        return
                    }
                }
                ZySDK.httpPresenter?.resetPassword(
                    mobile, mobile, password, code,
                    this
                )
                // Stays shown through the reset and the login that follows it. It is dismissed on
                // a failed reset or in onLoginResponse.
                progressDialog.show()
            }
        }
    }

    override fun onVerifyCodeResponse(response: BaseResponse) {
        progressDialog.dismiss()
        // "1" marks success. The toast below shows for either outcome, with the server message put
        // into the zhuoyue_title_73 format string.
        if (response.code == "1") {
            startCountDown()
        }
        val format = resources.getString(R.string.zhuoyue_title_73)
        responseToast(activity, format.format(response.message))
    }

    override fun onModifyPwdResponse(response: BaseResponse) {
        if (response.code == "1") {
            // Runs only if a user is already logged in. The password is read from the field again,
            // and saveLoginUser gets an empty list when loginUserList is null.
            ZySDK.loginUser?.let {
                it.password = etPassword.text.toString()
                ZySDK.storePresenter
                    ?.saveLoginUser(ZySDK.loginUserList ?: ArrayList(), it)
            }
            // Logs in with the same mobile number and the new password. The result comes back to
            // this fragment's onLoginResponse.
            ZySDK.httpPresenter?.login(HttpPresenter.MOBILE_LOGIN, mobile, etPassword.text.toString(), this)
        } else {
            progressDialog.dismiss()
            responseToast(activity, response.message)
        }
    }

    override fun onLoginResponse(response: LoginResponse) {
        progressDialog.dismiss()
        // Passes the login result on to realNameAuthentication, which is inherited from
        // BaseFragment.
        realNameAuthentication(response)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the timer so its callbacks no longer change btnSend after the fragment is
        // destroyed.
        codeTimer?.cancel()
    }

    private fun startCountDown() {
        // Runs 60000 ms in ticks of 1000 ms. The button shows whole seconds left, so 59999 ms
        // remaining shows 59. The button stays disabled until onFinish enables it again.
        codeTimer = object : CountDownTimer(60000, 1000) {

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
