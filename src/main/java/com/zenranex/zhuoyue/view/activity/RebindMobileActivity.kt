/*
 * Lets a signed-in user bind a new mobile number: the user enters the number, asks for a
 * verification code, then submits the number and code. Both requests go through
 * ZySDK.httpPresenter, which answers through the VerifyCodeView and BindMobileView callbacks this
 * activity implements. Each request shows progressDialog and each callback dismisses it. A
 * successful code request starts a 60-second countdown that locks the send button. A successful
 * bind writes the number into the cached login user and opens PersonalCenterActivity.
 */
package com.zenranex.zhuoyue.view.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.text.TextUtils
import android.view.View
import android.view.View.OnClickListener
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import com.zenranex.core.http.response.BaseResponse
import com.zenranex.zhuoyue.R
import com.zenranex.zhuoyue.ZySDK
import com.zenranex.zhuoyue.model.ClickProxy
import com.zenranex.zhuoyue.model.responseToast
import com.zenranex.zhuoyue.model.data.response.LoginResponse
import com.zenranex.zhuoyue.view.BindMobileView
import com.zenranex.zhuoyue.view.VerifyCodeView

class RebindMobileActivity : BaseActivity(), OnClickListener, VerifyCodeView, BindMobileView {
    private lateinit var etCode: EditText
    private lateinit var btnSend: Button
    private lateinit var etMobile: EditText
    /**
     * Kept so onDestroy can cancel it; it stays null until the first successful code request.
     */
    private var codeTimer: CountDownTimer? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.zhuoyue_activity_rebind_mobile)
        super.onCreate(savedInstanceState)
        etCode = findViewById(R.id.zhuoyue_rebind_et_code)
        btnSend = findViewById(R.id.zhuoyue_rebind_btn_code_send)
        etMobile = findViewById(R.id.zhuoyue_rebind_et_mobile)
        val btnRebind = findViewById<Button>(R.id.zhuoyue_rebind_btn_rebind)
        val tvAccount = findViewById<TextView>(R.id.zhuoyue_rebind_tv_account)
        btnSend.setOnClickListener(ClickProxy(this))
        btnRebind.setOnClickListener(ClickProxy(this))
        // The account extra is shown as-is, and a missing extra leaves the label empty.
        tvAccount.text = intent.getStringExtra("account") ?: ""
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.zhuoyue_rebind_btn_rebind -> {
                val code = etCode.text.toString()
                val mobile = etMobile.text.toString()
                // Mobile is checked before code, so when both are empty only the mobile prompt
                // appears and no request is sent.
                if (TextUtils.isEmpty(mobile)) {
                    Toast.makeText(this, R.string.zhuoyue_title_70, Toast.LENGTH_SHORT).show()
                    return
                }
                if (TextUtils.isEmpty(code)) {
                    Toast.makeText(this, R.string.zhuoyue_title_71, Toast.LENGTH_SHORT).show()
                    return
                }
                // The dialog is shown after the call, and onBindMobileResponse dismisses it.
                ZySDK.httpPresenter?.changeMobileStep4(mobile, code, this)
                progressDialog.show()
            }

            R.id.zhuoyue_rebind_btn_code_send -> {
                val mobile = etMobile.text.toString()
                // Only the length is checked: any 11-character input is sent, while 10 or 12
                // characters give the prompt toast.
                if (mobile.length == 11) {
                    ZySDK.httpPresenter?.changeMobileStep3(mobile, this)
                    progressDialog.show()
                } else {
                    Toast.makeText(this, R.string.zhuoyue_title_69, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops pending ticks so they no longer write to btnSend after the activity is gone.
        codeTimer?.cancel()
    }

    private fun startCountDown() {
        // Runs 60 000 ms in total, with a tick every 1 000 ms.
        codeTimer = object : CountDownTimer(60000, 1000) {
            @SuppressLint("SetTextI18n")
            override fun onTick(millisUntilFinished: Long) {
                // Shows whole seconds left, rounded down: 45 200 ms left shows "45".
                btnSend.text = (millisUntilFinished / 1000).toString()
                // The button stays disabled for the whole run and is re-enabled only in onFinish.
                btnSend.isEnabled = false
            }

            @SuppressLint("SetTextI18n")
            override fun onFinish() {
                btnSend.text = "重新获取"
                btnSend.isEnabled = true
            }
        }
        codeTimer?.start()
    }

    override fun onVerifyCodeResponse(response: BaseResponse) {
        progressDialog.dismiss()
        // A code of "1" counts as success; any other code leaves the send button usable for
        // another try.
        if (response.code == "1") {
            startCountDown()
        }
        // The toast appears on success and failure alike, with the server message put into the
        // zhuoyue_title_73 template.
        val string = resources.getString(R.string.zhuoyue_title_73)
        val message = String.format(string, response.message)
        responseToast(this, message)
    }

    override fun onBindMobileResponse(response: BaseResponse) {
        progressDialog.dismiss()
        if (response.code == "1") {
            // The number is read again from the field when the response arrives, not taken from
            // the request.
            val mobile = etMobile.text.toString()
            val loginUser: LoginResponse? = ZySDK.loginUser
            if (loginUser != null) {
                loginUser.mobile = mobile
                // An empty list is used when no saved user list exists.
                ZySDK.storePresenter?.saveLoginUser(ZySDK.loginUserList ?: ArrayList(), loginUser)
            }
            // The new activity is started without finishing this one.
            val intentCenter = Intent(this, PersonalCenterActivity::class.java)
            startActivity(intentCenter)
        }
        // Shown whether or not the bind succeeded.
        responseToast(this, response.message)
    }
}
