/*
 * Resets the password for the mobile number passed in the intent: the user asks for a verification
 * code for that number, then submits the code with a new password. Requests go through
 * ZySDK.httpPresenter and come back through VerifyCodeView and ModifyPwdView. Each request shows
 * progressDialog and each callback dismisses it. A successful code request starts the same
 * 60-second lock on the send button. A successful reset stores the new password on the cached
 * login user and shows a confirm dialog, whose confirm action, through OnConfirmListener, opens
 * PersonalCenterActivity.
 */
package com.zenranex.zhuoyue.view.activity

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.text.TextUtils
import android.view.View
import android.view.View.OnClickListener
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import com.zenranex.core.http.response.BaseResponse
import com.zenranex.zhuoyue.R
import com.zenranex.zhuoyue.ZySDK
import com.zenranex.zhuoyue.model.ClickProxy
import com.zenranex.zhuoyue.model.createConfirmDialog
import com.zenranex.zhuoyue.model.responseToast
import com.zenranex.zhuoyue.model.data.response.LoginResponse
import com.zenranex.zhuoyue.view.ModifyPwdView
import com.zenranex.zhuoyue.view.OnConfirmListener
import com.zenranex.zhuoyue.view.VerifyCodeView
import com.zenranex.zhuoyue.view.widget.EtShowCheckedListener

class ResetPwdActivity : BaseActivity(),
    OnClickListener,
    VerifyCodeView,
    ModifyPwdView,
    OnConfirmListener {
    private var codeTimer: CountDownTimer? = null
    /**
     * Taken from the "mobile" extra and never edited on screen; if the extra is absent it is
     * empty, so the code send refuses it and the masked display is skipped.
     */
    private var mobile: String = ""
    private lateinit var etCode: EditText
    private lateinit var etPassword: EditText
    private lateinit var btnSend: Button
    private lateinit var cbShowPassword: CheckBox
    /**
     * Built on first use, which is the first successful reset; any later success shows the same
     * dialog again.
     */
    private val confirmDialog: AlertDialog by lazy {
        createConfirmDialog(
            this,
            false,
            "密码重置成功,将返回登录页面",
            false,
            this
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.zhuoyue_activity_reset_password)
        super.onCreate(savedInstanceState)
        etCode = findViewById(R.id.zhuoyue_reset_pass_et_code)
        etPassword = findViewById(R.id.zhuoyue_reset_pass_et_new_password)
        btnSend = findViewById(R.id.zhuoyue_reset_pass_btn_code_send)
        val tvMobile = findViewById<TextView>(R.id.zhuoyue_reset_pass_tv_mobile)
        val btnResetPwd = findViewById<Button>(R.id.zhuoyue_reset_pass_btn_reset_pass)
        val tvAccount = findViewById<TextView>(R.id.zhuoyue_reset_pass_tv_account)
        cbShowPassword = findViewById(R.id.zhuoyue_reset_pass_cb_show_password)
        btnSend.setOnClickListener(ClickProxy(this))
        btnResetPwd.setOnClickListener(ClickProxy(this))
        cbShowPassword.setOnCheckedChangeListener(EtShowCheckedListener(etPassword))
        mobile = intent.getStringExtra("mobile") ?: ""
        tvAccount.text = intent.getStringExtra("account") ?: ""
        // Only an 11-character number is displayed; otherwise tvMobile keeps its layout text.
        if (mobile.length == 11) {
            val string = resources.getString(R.string.zhuoyue_bind_mobile)
            // Passes only the first three and the last four characters to the template:
            // "13812345678" gives "138" and "5678", and the middle four are never passed.
            val formatMobile = String.format(
                string,
                mobile.substring(0, 3),
                mobile.substring(7),
            )
            tvMobile.text = formatMobile
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.zhuoyue_reset_pass_btn_code_send -> {
                // Same length rule as the display: only an 11-character mobile sends a request,
                // anything else gives the prompt toast.
                if (mobile.length == 11) {
                    // The number is passed for both of the first two parameters.
                    ZySDK.httpPresenter?.sendResetVerifyCode(mobile, mobile, this)
                    progressDialog.show()
                } else {
                    Toast.makeText(this, R.string.zhuoyue_title_69, Toast.LENGTH_SHORT).show()
                }
            }

            R.id.zhuoyue_reset_pass_btn_reset_pass -> {
                val code = etCode.text.toString()
                val password = etPassword.text.toString()
                // The code is checked before the password; either one empty stops with its own
                // toast and sends no request.
                if (TextUtils.isEmpty(code)) {
                    Toast.makeText(this, R.string.zhuoyue_title_71, Toast.LENGTH_SHORT).show()
                    return
                }
                if (TextUtils.isEmpty(password)) {
                    Toast.makeText(this, R.string.zhuoyue_title_64, Toast.LENGTH_SHORT).show()
                    return
                }
                // The mobile goes in twice again, followed by the new password and then the code.
                ZySDK.httpPresenter?.resetPassword(mobile, mobile, password, code, this)
                progressDialog.show()
            }
        }
    }

    override fun onVerifyCodeResponse(response: BaseResponse) {
        progressDialog.dismiss()
        // Only code "1" starts the countdown, while the toast below is shown in every case.
        if (response.code == "1") {
            startCountDown()
        }
        val string = resources.getString(R.string.zhuoyue_title_73)
        val message = String.format(string, response.message)
        responseToast(this, message)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling stops pending ticks from updating btnSend after destruction.
        codeTimer?.cancel()
    }

    private fun startCountDown() {
        codeTimer =
            object : CountDownTimer(60000, 1000) {
                @SuppressLint("SetTextI18n")
                override fun onTick(millisUntilFinished: Long) {
                    // Whole seconds left, rounded down: 45 200 ms shows "45"; the button stays
                    // disabled until onFinish.
                    btnSend.text = (millisUntilFinished / 1000).toString()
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

    override fun onModifyPwdResponse(response: BaseResponse) {
        progressDialog.dismiss()
        // On success no toast is shown and the dialog takes its place; a failure shows only the
        // server message.
        if (response.code == "1") {
            val loginUser: LoginResponse? = ZySDK.loginUser
            if (loginUser != null) {
                // The cached user gets the password from the field as it reads when the response
                // arrives.
                loginUser.password = etPassword.text.toString()
                // A missing saved list is replaced by an empty one before saving.
                ZySDK.storePresenter?.saveLoginUser(ZySDK.loginUserList ?: ArrayList(), loginUser)
            }
            confirmDialog.show()
        } else {
            responseToast(this, response.message)
        }
    }

    override fun dialogConfirm() {
        val intentCenter = Intent(this, PersonalCenterActivity::class.java)
        // Tags the launch with type "modifyPwdSuccess" for the receiving activity; this activity
        // is not finished.
        intentCenter.putExtra("type", "modifyPwdSuccess")
        startActivity(intentCenter)
    }

    override fun dialogCancel() {
        println()
    }
}
