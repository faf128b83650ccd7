/*
 * Base for the login-flow fragments. It sets the header title from the "title" argument, wires the
 * back button and offers a lazily created progress dialog. It also holds the shared post-login
 * step: from the login response and the init settings, realNameAuthentication either finishes the
 * activity and reports success to ZySDK, asks the user about identity verification, or forces
 * IdCardVerifyFragment. The server message is shown in every case except forced verification.
 */
package com.zenranex.zhuoyue.view.fragment

import android.app.AlertDialog
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.zenranex.core.utils.createProgressDialog
import com.zenranex.zhuoyue.R
import com.zenranex.zhuoyue.ZySDK
import com.zenranex.zhuoyue.model.ClickProxy
import com.zenranex.zhuoyue.model.createConfirmDialog
import com.zenranex.zhuoyue.model.data.response.InitResponse
import com.zenranex.zhuoyue.model.data.response.LoginResponse
import com.zenranex.zhuoyue.model.finish
import com.zenranex.zhuoyue.model.responseToast
import com.zenranex.zhuoyue.model.startFragment
import com.zenranex.zhuoyue.view.OnConfirmListener

open class BaseFragment : Fragment() {

    /**
     * Created on first access, and it throws if the fragment has no activity at that moment.
     */
    protected val progressDialog: AlertDialog by lazy {
        createProgressDialog(activity ?: throw Exception())
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val title = arguments?.getString("title") ?: ""
        // Both views are used through safe calls, so a layout without a back button or title still
        // works.
        val ivBack = view.findViewById<ImageView>(R.id.zhuoyue_iv_back)
        val tvTitle = view.findViewById<TextView>(R.id.zhuoyue_tv_title)
        tvTitle?.text = title
        ivBack?.setOnClickListener(ClickProxy { finish() })
    }

    protected fun realNameAuthentication(response: LoginResponse) {
        var isShowToast = true

        // Only code "1" counts as success. Any other code skips navigation and only shows the
        // message.
        if (response.code == "1") {
            if (response.isidverify == LoginResponse.STATE_NOT_REAL_NAME_AUTHENTICATION) {
                val identity = ZySDK.initData?.settings?.identity

                // When verification is only suggested, confirming opens the verification screen,
                // while cancelling finishes the activity and still reports login success.
                if (identity == InitResponse.SETTINGS_SUGGEST_REAL_NAME_AUTHENTICATION) {
                    createConfirmDialog(
                        activity, false, "是否去实名?", true, object : OnConfirmListener {
                            override fun dialogConfirm() {
                                val bundle = Bundle()
                                bundle.putString("title", "实名认证")
                                startFragment(
                                    this@BaseFragment,
                                    bundle,
                                    IdCardVerifyFragment()
                                )
                            }

                            override fun dialogCancel() {
                                activity?.finish()
                                ZySDK.onLoginSuccess(response)
                            }
                        }).show()
                } else if (identity == InitResponse.SETTINGS_MUST_REAL_NAME_AUTHENTICATION) {
                    val bundle = Bundle()
                    bundle.putString("title", "实名认证")
                    startFragment(this, bundle, IdCardVerifyFragment())
                    // The toast is suppressed only on this forced-verification path.
                    isShowToast = false
                } else {
                    activity?.finish()
                    ZySDK.onLoginSuccess(response)
                }
            } else {
                activity?.finish()
                ZySDK.onLoginSuccess(response)
            }
        }

        if (isShowToast) {
            responseToast(activity, response.message)
        }
    }

    companion object {
        const val SELECT_LOGIN = 0
        const val TOKEN_LOGIN = 1
        const val ID_CARD_VERIFY = 2
    }
}
