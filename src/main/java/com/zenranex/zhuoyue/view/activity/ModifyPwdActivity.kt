/*
 * Lets the logged-in user change the password. Both fields must be non-empty before
 * ZySDK.httpPresenter.modifyPassword is called with this activity as callback, and progressDialog
 * stays up until the response arrives. On success the cached login user gets the new password and
 * is saved through the store presenter. A confirmation dialog then leads on to
 * PersonalCenterActivity.
 */
package com.zenranex.zhuoyue.view.activity

import android.content.Intent
import android.os.Bundle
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
import com.zenranex.zhuoyue.model.createConfirmDialog
import com.zenranex.zhuoyue.model.responseToast
import com.zenranex.zhuoyue.view.ModifyPwdView
import com.zenranex.zhuoyue.view.OnConfirmListener
import com.zenranex.zhuoyue.view.widget.EtShowCheckedListener

class ModifyPwdActivity: BaseActivity(), View.OnClickListener, ModifyPwdView, OnConfirmListener {
    private lateinit var etPassword: EditText
    private lateinit var etNewPassword: EditText
    private lateinit var cbShowPwd: CheckBox
    private lateinit var cbShowNewPwd: CheckBox
    /**
     * Created on first access, which happens only after a successful change, and reused after
     * that; this activity acts as its confirm and cancel listener.
     */
    private val confirmDialog by lazy {
        createConfirmDialog(this, false, "密码修改成功,将返回登录页面", false, this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.zhuoyue_activity_modify_password)
        super.onCreate(savedInstanceState)
        etPassword = findViewById(R.id.zhuoyue_change_pass_et_pass)
        etNewPassword = findViewById(R.id.zhuoyue_change_pass_et_new_pass)
        cbShowPwd = findViewById(R.id.zhuoyue_change_pass_cb_show_pass)
        cbShowNewPwd = findViewById(R.id.zhuoyue_change_pass_cb_show_new_pass)
        val btnChange = findViewById<Button>(R.id.zhuoyue_change_pass_btn_change)
        val tvAccount = findViewById<TextView>(R.id.zhuoyue_change_pass_tv_account)

        btnChange.setOnClickListener(ClickProxy(this))

        // Each checkbox gets a listener bound to its own password field.
        cbShowPwd.setOnCheckedChangeListener(EtShowCheckedListener(etPassword))
        cbShowNewPwd.setOnCheckedChangeListener(EtShowCheckedListener(etNewPassword))

        tvAccount.text = intent.getStringExtra("account") ?: ""
    }

    override fun onClick(v: View) {
        if (v.id == R.id.zhuoyue_change_pass_btn_change) {
            val pass = etPassword.text.toString()
            val newPass = etNewPassword.text.toString()

            // The current password is checked before the new one, so when both are empty only the
            // first toast appears.
            if (TextUtils.isEmpty(pass)) {
                Toast.makeText(this, R.string.zhuoyue_title_64, Toast.LENGTH_SHORT).show()
                return
            }

            if (TextUtils.isEmpty(newPass)) {
                Toast.makeText(this, R.string.zhuoyue_title_76, Toast.LENGTH_SHORT).show()
                return
            }

            ZySDK.httpPresenter?.modifyPassword(pass, newPass, this)
            progressDialog.show()
        }
    }

    override fun onModifyPwdResponse(response: BaseResponse) {
        progressDialog.dismiss()
        if (response.code == "1") {
            val loginUser = ZySDK.loginUser
            if (loginUser != null) {
                // The new password is read from the field when the reply arrives; if there is no
                // logged-in user, nothing is cached or saved.
                loginUser.password = etNewPassword.text.toString()
                // A null user list is replaced by an empty one, so saveLoginUser always receives a
                // list.
                ZySDK.storePresenter?.saveLoginUser(ZySDK.loginUserList ?: ArrayList(), loginUser)
            }
            confirmDialog.show()
        } else {
            responseToast(this, response.message)
        }
    }


    override fun dialogConfirm() {
        val intent = Intent(this, PersonalCenterActivity::class.java)
        // The launch carries the type extra "modifyPwdSuccess"; this activity does not finish
        // itself here.
        intent.putExtra("type", "modifyPwdSuccess")
        startActivity(intent)
    }

    override fun dialogCancel() {
        println()
    }
}
