/*
 * Shows the login-choice screen: account login, registration, optional guest login, and QQ, WeChat
 * and Weibo sign-in, all gated on an agreement checkbox whose state is persisted through
 * ZySDK.storePresenter. Button taps go through ClickProxy to onClick, while third-party icons from
 * ThirdLoginAdapter call onClickThirdLogin. Each third-party path ends in
 * ZySDK.httpPresenter.thirdLoginOrBind: QQ through the IUiListener callbacks, WeChat through
 * onNewIntent, and Weibo through a web page started for result and read in onActivityResult.
 * Server replies arrive in onLoginResponse or onThirdUrlResponse, which dismiss the progress
 * dialog shown when the request began.
 */
package com.zenranex.zhuoyue.view.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import android.widget.Toast
import com.zenranex.core.SpanClickListener
import com.zenranex.core.utils.getMetaData
import com.zenranex.core.utils.spannableString
import com.zenranex.zhuoyue.R
import com.zenranex.zhuoyue.ZySDK
import com.zenranex.zhuoyue.model.ClickProxy
import com.zenranex.zhuoyue.model.QQ_APP_ID_KEY
import com.zenranex.zhuoyue.model.WX_APP_ID_KEY
import com.zenranex.zhuoyue.model.createThirdLoginList
import com.zenranex.zhuoyue.model.data.response.LoginResponse
import com.zenranex.zhuoyue.model.data.response.ThirdUrlRps
import com.zenranex.zhuoyue.model.responseToast
import com.zenranex.zhuoyue.model.startFragment
import com.zenranex.zhuoyue.model.zyLog
import com.zenranex.zhuoyue.presenter.HttpPresenter
import com.zenranex.zhuoyue.view.LoginView
import com.zenranex.zhuoyue.view.ThirdUrlView
import com.zenranex.zhuoyue.view.activity.AgreementWebActivity
import com.zenranex.zhuoyue.view.activity.LoginFragmentActivity
import com.zenranex.zhuoyue.view.activity.ThirdLoginWebActivity
import com.zenranex.zhuoyue.view.activity.WXLoginActivity
import com.zenranex.zhuoyue.view.adapter.ThirdLoginAdapter
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent
import com.tencent.tauth.UiError
import java.lang.ref.SoftReference
import org.json.JSONObject

class SelectLoginFragment : BaseFragment(), View.OnClickListener, LoginView, ThirdUrlView,
        IUiListener {

    /**
     * Assigned in onViewCreated; onClick and onClickThirdLogin read it, so neither may run before
     * the view exists.
     */
    private lateinit var cbAgreement: CheckBox

    /**
     * Filled on each WeChat tap and read later by onNewIntent, which passes it to
     * thirdLoginOrBind; it stays empty if the WeChat branch never ran on this instance.
     */
    private var wxAppId = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Publishes this instance in a static SoftReference on LoginFragmentActivity, so it can be
        // reached without being kept strongly alive; each new creation replaces the previous
        // reference.
        LoginFragmentActivity.selectLoginFragmentSoft = SoftReference(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.zhuoyue_fragment_select_login2, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val btnLogin = view.findViewById<Button>(R.id.zhuoyue_select_login_btn_login)
        val btnRegister = view.findViewById<Button>(R.id.zhuoyue_select_login_btn_register)
        val btnQuickLogin = view.findViewById<Button>(R.id.zhuoyue_select_login_btn_quick_login)
        val tvThirdLogin = view.findViewById<TextView>(R.id.zhuoyue_select_login_tv_third_login)
        val rvThirdLogin = view.findViewById<RecyclerView>(R.id.zhuoyue_select_login_rv_third_login)
        cbAgreement = view.findViewById(R.id.zhuoyue_select_login_cb_agreement)
        val tvAgreement = view.findViewById<TextView>(R.id.zhuoyue_select_login_tv_agreement)

        btnLogin.setOnClickListener(ClickProxy(this))
        btnRegister.setOnClickListener(ClickProxy(this))
        btnQuickLogin.setOnClickListener(ClickProxy(this))

        // The listener is attached before isChecked is restored below, so a restored true value
        // also fires it and is saved again.
        cbAgreement.setOnCheckedChangeListener { _, isChecked ->
            ZySDK.storePresenter?.saveUserAgree(isChecked)
        }
        // Falls back to unchecked when there is no store presenter.
        cbAgreement.isChecked = ZySDK.storePresenter?.getUserAgree() ?: false

        val agreementText = getString(R.string.zhuoyue_user_agreement)
        val userAgreement = "《用户协议》"
        val privacyPolicy = "《隐私政策》"
        // Both bracketed titles, joined into one string, become a single format argument for the
        // agreement template.
        val source = String.format(agreementText, userAgreement + "和" + privacyPolicy)
        // substring(1, length - 1) drops the first and last characters, the brackets, so a
        // six-character title yields its four inner characters as the clickable text; that text is
        // sent as the "title" extra to AgreementWebActivity.
        tvAgreement.text = spannableString(source, resources.getColor(R.color.zhuoyue_blue),
                arrayListOf(userAgreement.substring(1, userAgreement.length - 1),
                        privacyPolicy.substring(1, privacyPolicy.length - 1)),
                object : SpanClickListener {
                    override fun onClick(text: String) {
                        val intent = Intent(activity, AgreementWebActivity::class.java)
                        intent.putExtra("title", text)
                        startActivity(intent)
                    }
                })
        // Without LinkMovementMethod the clickable spans would not receive taps.
        tvAgreement.movementMethod = LinkMovementMethod.getInstance()

        val initResponse = ZySDK.initData
        val setting = initResponse?.settings
        // Guest login becomes visible only when init data has settings and guestMode is exactly
        // "on"; otherwise the layout default stays.
        if (setting != null) {
            val guestMode = setting.guestMode
            if (guestMode == "on") {
                btnQuickLogin.visibility = View.VISIBLE
            }
        }
        // With no settings, createThirdLoginList receives null; an empty result hides both the
        // label and the list.
        val thirdLoginList = createThirdLoginList(setting?.disableLogin)
        if (thirdLoginList.isEmpty()) {
            tvThirdLogin.visibility = View.GONE
            rvThirdLogin.visibility = View.GONE
        } else {
            rvThirdLogin.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
            rvThirdLogin.adapter = ThirdLoginAdapter(this, thirdLoginList)
        }
    }

    /**
     * The tapped icon's drawable id picks the provider; an id matching none of the three still
     * reaches progressDialog.show.
     */
    internal fun onClickThirdLogin(pic: Int) {
        if (!cbAgreement.isChecked) {
            Toast.makeText(activity, R.string.zhuoyue_title_72, Toast.LENGTH_SHORT).show()
            return
        }
        if (pic == R.mipmap.zhuoyue_icon_qq_login) {
            // The QQ app id comes from manifest meta-data; when it is missing the method logs and
            // returns before any dialog is shown.
            val qqAppId = activity?.let { getMetaData(it, QQ_APP_ID_KEY) }
            if (TextUtils.isEmpty(qqAppId)) {
                zyLog("qqAppId 没有在manifest中配置")
                return
            }
            val tencent = Tencent.createInstance(qqAppId, activity)
            // Passing this as the listener routes the QQ result to onComplete, onError or
            // onCancel.
            tencent.login(activity, "all", this)
        } else if (pic == R.mipmap.zhuoyue_icon_wx_login) {
            wxAppId = activity?.let { getMetaData(it, WX_APP_ID_KEY) } ?: ""
            if (TextUtils.isEmpty(wxAppId)) {
                zyLog("wxAppId 没有在manifest中配置")
                return
            }
            WXLoginActivity.action = "1"
            val iwxapi = WXAPIFactory.createWXAPI(activity, wxAppId)
            // Registration is attempted only when WeChat is installed; otherwise a toast is shown
            // and no dialog appears.
            if (!iwxapi.isWXAppInstalled) {
                Toast.makeText(activity, R.string.zhuoyue_title_74, Toast.LENGTH_SHORT).show()
                return
            }
            iwxapi.registerApp(wxAppId)
            val req = SendAuth.Req()
            req.scope = "snsapi_userinfo"
            req.state = "1"
            iwxapi.sendReq(req)
        } else if (pic == R.mipmap.zhuoyue_icon_weibo_login) {
            // The reply arrives in onThirdUrlResponse, which opens the web page or dismisses the
            // dialog.
            ZySDK.httpPresenter?.getThirdLoginUrl(HttpPresenter.WEIBO_LOGIN_OR_BIND, this)
        }
        // Reached only by branches that did not return early; the dialog stays up until one of the
        // callbacks dismisses it.
        progressDialog.show()
    }

    override fun onClick(v: View) {
        // The same agreement gate as third-party login applies to every button.
        if (!cbAgreement.isChecked) {
            Toast.makeText(activity, R.string.zhuoyue_title_72, Toast.LENGTH_SHORT).show()
            return
        }
        when (v.id) {
            R.id.zhuoyue_select_login_btn_login -> {
                val bundle = Bundle()
                bundle.putString("title", "账号登录")
                startFragment(this, bundle, AccountLoginFragment())
            }

            R.id.zhuoyue_select_login_btn_register -> {
                val bundle = Bundle()
                bundle.putString("title", "注册")
                startFragment(this, bundle, RegisterFragment())
            }

            R.id.zhuoyue_select_login_btn_quick_login -> {
                // The reply comes back through onLoginResponse; the dialog is shown even when
                // activity is null and no request is sent.
                activity?.let { ZySDK.httpPresenter?.quickLogin(HttpPresenter.QUICK_LOGIN, it, this) }
                progressDialog.show()
            }
        }
    }

    // Result of the Weibo web login page
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only this request code with RESULT_CANCELED is handled; a missing or empty code just
        // closes the dialog.
        if (requestCode == REQUEST_CODE_FOR_WEB_LOGIN && resultCode == Activity.RESULT_CANCELED) {
            val code = data?.getStringExtra("code") ?: ""
            if (code != "") {
                ZySDK.httpPresenter?.thirdLoginOrBind(HttpPresenter.WEIBO_LOGIN_OR_BIND, code, "", "1", this)
            } else {
                progressDialog.dismiss()
            }
        }
    }

    // Receives the WeChat auth code
    fun onNewIntent(intent: Intent) {
        val code = intent.getStringExtra("code") ?: ""
        if (code != "") {
            // The stored wxAppId goes in the third argument beside the code.
            ZySDK.httpPresenter?.thirdLoginOrBind(HttpPresenter.WX_LOGIN_OR_BIND, code, wxAppId, "1", this)
        } else {
            progressDialog.dismiss()
        }
    }

    override fun onComplete(response: Any) {
        // The QQ access token goes in the third argument with an empty code, unlike the WeChat and
        // Weibo calls, which send a code in the second.
        val accessToken = (response as JSONObject).getString("access_token")
        ZySDK.httpPresenter?.thirdLoginOrBind(HttpPresenter.QQ_LOGIN_OR_BIND, "", accessToken, "1", this)
    }

    override fun onError(uiError: UiError) {
        zyLog("QQ login onError ${uiError.errorMessage}")
        progressDialog.dismiss()
    }

    override fun onCancel() {
        zyLog("QQ login onCancel")
        progressDialog.dismiss()
    }

    override fun onWarning(code: Int) {
        // Only logs; the progress dialog stays open.
        zyLog("QQ login onWarning $code")
    }

    override fun onLoginResponse(response: LoginResponse) {
        // The dialog is closed before realNameAuthentication takes over the response.
        progressDialog.dismiss()
        realNameAuthentication(response)
    }

    override fun onThirdUrlResponse(response: ThirdUrlRps) {
        // Code "1" means desc holds the page URL; any other code shows the response message
        // instead.
        if (response.code == "1") {
            val intent = Intent(activity, ThirdLoginWebActivity::class.java)
            intent.putExtra("title", "微博登录")
            intent.putExtra("url", response.desc)
            startActivityForResult(intent, REQUEST_CODE_FOR_WEB_LOGIN)
        } else {
            progressDialog.dismiss()
            responseToast(activity, response.message)
        }
    }

    companion object {
        /**
         * Shared by startActivityForResult and the check in onActivityResult, so the two must stay
         * equal.
         */
        const val REQUEST_CODE_FOR_WEB_LOGIN = 1
    }
}
