/*
 * Drives the first step of changing the bound mobile number. It shows the account and a masked
 * current number taken from the launching intent, requests a code for that number and submits the
 * entered code. Both requests go through ZySDK.httpPresenter with this activity as callback. Each
 * click shows progressDialog, and the matching response callback dismisses it. A successful code
 * request starts a 60-second countdown on the send button, and a successful verification opens
 * RebindMobileActivity with the same account.
 */
package com.zenranex.zhuoyue.view.activity

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import com.zenranex.core.http.response.BaseResponse
import com.zenranex.zhuoyue.R
import com.zenranex.zhuoyue.ZySDK
import com.zenranex.zhuoyue.model.ClickProxy
import com.zenranex.zhuoyue.model.responseToast
import com.zenranex.zhuoyue.view.BindVerifyView
import com.zenranex.zhuoyue.view.VerifyCodeView

class BindVerifyActivity : BaseActivity(), View.OnClickListener, BindVerifyView, VerifyCodeView {
    private lateinit var etCode: EditText
    private lateinit var btnSend: Button
    /**
     * Set once in onCreate from the "mobile" extra; a missing extra becomes an empty string, which
     * the 11-character checks then reject.
     */
    private var mobile: String = ""
    private var account: String = ""
    private var codeTimer: CountDownTimer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.zhuoyue_activity_bind_verify)
        super.onCreate(savedInstanceState)

        etCode = findViewById(R.id.zhuoyue_bindverify_et_code)
        btnSend = findViewById(R.id.zhuoyue_bindverify_btn_code_send)
        val tvMobile = findViewById<TextView>(R.id.zhuoyue_bindverify_tv_mobile)
        val btnVerify = findViewById<Button>(R.id.zhuoyue_bindverify_btn_verify)
        val tvAccount = findViewById<TextView>(R.id.zhuoyue_bindverify_tv_account)

        btnSend.setOnClickListener(ClickProxy(this))
        btnVerify.setOnClickListener(ClickProxy(this))

        mobile = intent.getStringExtra("mobile") ?: ""
        account = intent.getStringExtra("account") ?: ""
        tvAccount.text = account

        // Masking applies only to exactly 11 characters: for 12345678901 the format receives "123"
        // and "8901", so the middle four digits are not passed; any other length leaves tvMobile
        // as the layout set it.
        if (mobile.length == 11) {
            val stringRes = resources.getString(R.string.zhuoyue_bind_mobile)
            val tvMobileText = String.format(stringRes, mobile.substring(0, 3), mobile.substring(7))
            tvMobile.text = tvMobileText
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.zhuoyue_bindverify_btn_verify -> {
                val code = etCode.text.toString()
                // An empty code is rejected here with a toast, so no request is sent and the
                // progress dialog never opens.
                if (TextUtils.isEmpty(code)) {
                    Toast.makeText(this, R.string.zhuoyue_title_71, Toast.LENGTH_SHORT).show()
                    return
                }
                ZySDK.httpPresenter?.changeMobileStep2(mobile, code, this)
                progressDialog.show()
            }
            R.id.zhuoyue_bindverify_btn_code_send -> {
                // This is the same length check as in onCreate, so an empty or malformed mobile
                // extra never reaches the presenter.
                if (mobile.length == 11) {
                    ZySDK.httpPresenter?.changeMobileStep1(mobile, this)
                    progressDialog.show()
                } else {
                    Toast.makeText(this, R.string.zhuoyue_title_69, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling stops later ticks from writing to btnSend after the activity is destroyed.
        codeTimer?.cancel()
    }

    private fun startCountDown() {
        // Ticks once a second for 60 seconds, keeping the button disabled and showing whole
        // seconds left (59400 ms left shows "59"); onFinish re-enables the button.
        codeTimer = object: CountDownTimer(60000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                btnSend.text = (millisUntilFinished / 1000).toString()
                btnSend.isEnabled = false
            }

            override fun onFinish() {
                btnSend.text = "重新获取"
                btnSend.isEnabled = true
            }
        }.start()
    }

    override fun onBindVerifyResponse(response: BaseResponse) {
        progressDialog.dismiss()
        // A response code of "1" means success; any other code shows the server message instead.
        if (response.code == "1") {
            val intent = Intent(this, RebindMobileActivity::class.java)
            intent.putExtra("title", "重新绑定")
            intent.putExtra("account", account)
            startActivity(intent)
        } else {
            responseToast(this, response.message)
        }
    }

    override fun onVerifyCodeResponse(response: BaseResponse) {
        progressDialog.dismiss()
        // Only a success starts the countdown, but the formatted server message is toasted in
        // every case.
        if (response.code == "1") {
            startCountDown()
        }

        val msgRes = resources.getString(R.string.zhuoyue_title_73)
        val msg = String.format(msgRes, response.message)
        responseToast(this, msg)
    }
}
