/*
 * Binds a mobile number to the signed-in account. Clicks send requests through ZySDK.httpPresenter
 * with this activity as the callback, and a progress dialog stays up until the matching response
 * method dismisses it. A successful code request starts a 60-second countdown on the send button.
 * A successful bind updates the cached login user and closes the screen.
 */
package com.zenranex.zhuoyue.view.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import com.zenranex.core.http.response.BaseResponse
import com.zenranex.zhuoyue.R
import com.zenranex.zhuoyue.ZySDK
import com.zenranex.zhuoyue.model.ClickProxy
import com.zenranex.zhuoyue.model.responseToast
import com.zenranex.zhuoyue.view.BindMobileView
import com.zenranex.zhuoyue.view.VerifyCodeView
import com.zenranex.zhuoyue.view.widget.EtShowCheckedListener

class BindMobileActivity : BaseActivity(), View.OnClickListener, VerifyCodeView,
    BindMobileView {

    private lateinit var etMobile: EditText
    private lateinit var etCode: EditText
    private lateinit var btnSend: Button
    private lateinit var etPassword: EditText
    private lateinit var cbShowPassword: CheckBox
    /**
     * Kept so onDestroy can cancel the countdown; null until the first successful code request.
     */
    private var codeTimer: CountDownTimer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.zhuoyue_activity_bind_mobile)
        super.onCreate(savedInstanceState)

        etMobile = findViewById(R.id.zhuoyue_bind_mobile_et_mobile)
        etCode = findViewById(R.id.zhuoyue_bind_mobile_et_code)
        btnSend = findViewById(R.id.zhuoyue_bind_mobile_btn_code_send)
        etPassword = findViewById(R.id.zhuoyue_bind_mobile_et_password)
        cbShowPassword = findViewById(R.id.zhuoyue_bind_mobile_cb_show_password)
        val btnBind = findViewById<Button>(R.id.zhuoyue_bind_mobile_btn_bind)
        val tvAccount = findViewById<TextView>(R.id.zhuoyue_bind_mobile_tv_account)

        btnSend.setOnClickListener(ClickProxy(this))
        btnBind.setOnClickListener(ClickProxy(this))
        // Tapping the checkbox controls how the password field is shown, through
        // EtShowCheckedListener.
        cbShowPassword.setOnCheckedChangeListener(EtShowCheckedListener(etPassword))

        // The "account" extra is shown as-is; a missing extra shows an empty label.
        val account = intent.getStringExtra("account")
        tvAccount.text = account ?: ""
    }

    @SuppressLint("NonConstantResourceId")
    override fun onClick(v: View) {
        when (v.id) {
            R.id.zhuoyue_bind_mobile_btn_code_send -> {
                val mobile = etMobile.text.toString()
                // Only the length is checked: any 11-character entry is sent, and anything else
                // only shows a toast.
                if (mobile.length == 11) {
                    ZySDK.httpPresenter?.sendBindMobileVerifyCode(mobile, this)
                    progressDialog.show()
                } else {
                    Toast.makeText(this, R.string.zhuoyue_title_69, Toast.LENGTH_SHORT).show()
                }
            }
            R.id.zhuoyue_bind_mobile_btn_bind -> {
                val code = etCode.text.toString()
                val mobile = etMobile.text.toString()
                val password = etPassword.text.toString()
                // Checks run in the order mobile, code, password; the first empty field shows its
                // toast and stops, so only one message appears per tap. The mobile length is not
                // checked here.
                if (TextUtils.isEmpty(mobile)) {
                    Toast.makeText(this, R.string.zhuoyue_title_70, Toast.LENGTH_SHORT).show()
                    return
                }
                if (TextUtils.isEmpty(code)) {
                    Toast.makeText(this, R.string.zhuoyue_title_71, Toast.LENGTH_SHORT).show()
                    return
                }
                if (TextUtils.isEmpty(password)) {
                    Toast.makeText(this, R.string.zhuoyue_title_64, Toast.LENGTH_SHORT).show()
                    return
                }
                ZySDK.httpPresenter?.bindMobile(mobile, password, code, this)
                progressDialog.show()
            }
        }
    }

    override fun onVerifyCodeResponse(response: BaseResponse) {
        progressDialog.dismiss()
        // "1" is the success code; only then does the countdown start, but the server message is
        // toasted in every case.
        if (response.code == "1") {
            // 开始倒计时
            startCountDown()
        }
        val showMsg = String.format(resources.getString(R.string.zhuoyue_title_73), response.message)
        responseToast(this, showMsg)
    }

    override fun onBindMobileResponse(response: BaseResponse) {
        progressDialog.dismiss()
        // On success the new number is written into the cached login user and saved with the
        // stored user list, using an empty list when there is none. The screen then finishes with
        // an empty Intent.
        if (response.code == "1") {
            val mobile = etMobile.text.toString()
            ZySDK.loginUser?.let {
                it.mobile = mobile
                ZySDK.storePresenter?.saveLoginUser(ZySDK.loginUserList ?: arrayListOf(), it)
            }
            setResult(RESULT_CANCELED, Intent())
            finish()

        }
        // Runs on success and failure alike, so the server message is shown even after finish.
        responseToast(this, response.message)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops pending ticks so the timer does not keep updating the button after the screen is
        // gone.
        codeTimer?.cancel()
    }
    
    private fun startCountDown() {
        // 60 s total with 1 s ticks; e.g. 42 000 ms left shows "42". Each tick keeps the button
        // disabled so no new code can be requested.
        codeTimer = object : CountDownTimer(60 * 1000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                val seconds = millisUntilFinished / 1000
                btnSend.text = seconds.toString()
                btnSend.isEnabled = false
            }

            // The button is enabled again with a retry label, allowing another code request.
            override fun onFinish() {
                btnSend.text = "重新获取"
                btnSend.isEnabled = true
            }

        }.also { it.start() }
    }
}
