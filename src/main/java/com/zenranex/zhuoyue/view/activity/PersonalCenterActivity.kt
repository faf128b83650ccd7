/*
 * Shows the signed-in account, its coin balance and a settings list whose bind entries come from
 * the server, and routes each tap to a mobile, Weibo, QQ or WeChat bind flow or to a password,
 * feedback or about screen. Requests go out through ZySDK.httpPresenter, and results come back
 * through the View callbacks, onActivityResult, onNewIntent and the QQ IUiListener methods. A
 * finished third-party bind reaches onLoginResponse, which on success asks for bind info again, so
 * onBindInfoResponse both refreshes the list and closes the progress dialog. The companion
 * bindInfo caches the last good bind result for every instance, and onSettingClick acts only once
 * it is set.
 */
package com.zenranex.zhuoyue.view.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.widget.TextView
import android.widget.Toast

import com.zenranex.zhuoyue.R
import com.zenranex.zhuoyue.ZySDK
import com.zenranex.zhuoyue.model.ClickProxy
import com.zenranex.zhuoyue.model.QQ_APP_ID_KEY
import com.zenranex.zhuoyue.model.WX_APP_ID_KEY
import com.zenranex.zhuoyue.model.createConfirmDialog
import com.zenranex.zhuoyue.model.responseToast
import com.zenranex.zhuoyue.model.toSettingList
import com.zenranex.zhuoyue.model.zyLog
import com.zenranex.zhuoyue.model.data.SettingData
import com.zenranex.zhuoyue.model.data.response.BindInfoRps
import com.zenranex.zhuoyue.model.data.response.CoinRateRps
import com.zenranex.zhuoyue.model.data.response.LoginResponse
import com.zenranex.zhuoyue.model.data.response.ThirdUrlRps
import com.zenranex.zhuoyue.presenter.HttpPresenter
import com.zenranex.zhuoyue.view.BindInfoView
import com.zenranex.zhuoyue.view.CoinRateView
import com.zenranex.zhuoyue.view.LoginView
import com.zenranex.zhuoyue.view.OnConfirmListener
import com.zenranex.zhuoyue.view.ThirdUrlView
import com.zenranex.zhuoyue.view.adapter.MySettingAdapter
import com.zenranex.core.utils.getMetaData
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent
import com.tencent.tauth.UiError

import org.json.JSONObject

class PersonalCenterActivity : BaseActivity(), BindInfoView, LoginView, CoinRateView,
    IUiListener, ThirdUrlView,
    OnConfirmListener {

    private lateinit var settingAdapter: MySettingAdapter

    /**
     * Built lazily on the first tap of the right-hand title text, with this activity as listener,
     * so dialogConfirm and dialogCancel receive its buttons.
     */
    private val logoutDialog by lazy {
        val txt = resources.getString(R.string.zhuoyue_title_77)
        createConfirmDialog(this, true, txt, true, this)
    }
    /**
     * Filled only by the WeChat branch of onSettingClick and sent again in onNewIntent with the
     * returned code.
     */
    private var wxAppId = ""
    /**
     * Empty when no user is logged in; the empty value blocks both the coin and the bind-info
     * requests in onCreate.
     */
    private var account = ""

    private lateinit var tvMyCoin:TextView


    override fun onCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.zhuoyue_activity_personal_center)
        super.onCreate(savedInstanceState)

        val tvRight = findViewById<TextView>(R.id.zhuoyue_tv_right)
        val tvMyAccount = findViewById<TextView>(R.id.zhuoyue_personal_tv_account)
        tvMyCoin = findViewById(R.id.zhuoyue_personal_tv_coin)
        val rv = findViewById<RecyclerView>(R.id.zhuoyue_personal_rv)

        tvRight.setOnClickListener(ClickProxy {
            logoutDialog.show()
        })

        // A null login user falls back to the empty string rather than null, so later comparisons
        // against "" stay simple.
        account = ZySDK.loginUser?.realaccountname ?: ""
        tvMyAccount.text = account
        rv.layoutManager = LinearLayoutManager(this)
        settingAdapter = MySettingAdapter(this, SettingData.defaultList())
        rv.adapter = settingAdapter
        // A cached coin rate is shown at once; otherwise it is fetched only for a logged-in
        // account, and a logged-out screen formats the coin text with 0.
        if (ZySDK.coinRate == null) {
            if (account != "") {
                ZySDK.httpPresenter?.getCoinRate(this)
            } else {
                val formatTxt = String.format(resources.getString(R.string.zhuoyue_pay_detail_coin1), 0)
                tvMyCoin.text = formatTxt
            }
        } else {
            val formatTxt = String.format(resources.getString(R.string.zhuoyue_pay_detail_coin1), ZySDK.coinRate?.coin)
            tvMyCoin.text = formatTxt
        }

        // Cached bind info from an earlier instance is reused without a request; only a missing
        // cache with a known account triggers getBindInfo, whose reply dismisses the progress
        // dialog.
        if (bindInfo == null) {
            if (account != "") {
                ZySDK.httpPresenter?.getBindInfo(this)
                progressDialog.show()
            }
        } else {
            val data = bindInfo?.toSettingList(ZySDK.initData?.settings?.disableLogin)
            settingAdapter.updateData(data)
        }
    }


    /**
     * Result handler for both child screens and the QQ login started in onSettingClick.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Runs before the request-code switch so the QQ SDK sees every result, whatever its code.
        Tencent.onActivityResultData(requestCode, resultCode, data, null)
        when (requestCode) {
            // Only a RESULT_CANCELED return re-queries bind info; any other result code leaves the
            // list unchanged.
            REQUEST_CODE_FOR_BIND_MOBILE -> {
                if (resultCode == Activity.RESULT_CANCELED) {
                    ZySDK.httpPresenter?.getBindInfo(this)
                    this.progressDialog.show()
                }
            }
            REQUEST_CODE_FOR_WEB_BIND -> {
                if (resultCode == Activity.RESULT_CANCELED) {
                    // A non-empty "code" extra from the web screen is sent as a Weibo bind; a
                    // missing or empty one just closes the progress dialog opened when the bind
                    // URL was requested.
                    val code = data?.getStringExtra("code") ?: ""
                    if (code != "") {
                        ZySDK.httpPresenter?.thirdLoginOrBind(HttpPresenter.WEIBO_LOGIN_OR_BIND, code, "", "2", this)
                    } else {
                        this.progressDialog.dismiss()
                    }
                }
            }

        }
    }

    /**
     * The intent is stored with setIntent first so getIntent below returns the new extras rather
     * than the launch intent.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        setIntent(intent)
        zyLog("PersonalCenterActivity onNewIntent")
        val curIntent: Intent? = getIntent()
        if (curIntent != null) {
            val action: String = curIntent.getStringExtra("type") ?: ""
            // A "modifyPwdSuccess" type closes the centre and logs the SDK out instead of binding.
            if (action == "modifyPwdSuccess") {
                finish()
                ZySDK.logout()
            } else {
                // A non-empty "code" is sent as a WeChat bind using the wxAppId read when the
                // WeChat entry was tapped; if no tap set it, the app id sent is empty.
                val code: String = curIntent.getStringExtra("code") ?: ""
                if (code != "") {
                    ZySDK.httpPresenter?.thirdLoginOrBind(HttpPresenter.WX_LOGIN_OR_BIND, code, wxAppId, "2", this)
                } else {
                    this.progressDialog.dismiss()
                }
            }
        }
    }


    /**
     * The bind entries (types 0 to 3) act only while their value is empty, that is, not yet bound.
     * Tapping a bound one does nothing, but a bound mobile opens BindVerifyActivity to change it.
     */
    fun onSettingClick(settingData: SettingData) {
        // Taps are ignored with a toast until bind info has loaded, because every bind branch
        // depends on the entry values it supplies.
        if (bindInfo == null) {
            Toast.makeText(this, R.string.zhuoyue_title_78, Toast.LENGTH_SHORT).show()
        } else {
            when (settingData.type) {
                // bind mobile
                SettingData.SETTING_TYPE_BIND_MOBILE -> {
                    // Both routes share one request code, so returning from either refreshes bind
                    // info in onActivityResult.
                    if (settingData.value == "") {
                        val intent = Intent(this, BindMobileActivity::class.java)
                        intent.putExtra("title", "绑定手机")
                        intent.putExtra("account", account)
                        startActivityForResult(intent, REQUEST_CODE_FOR_BIND_MOBILE)
                    } else {
                        val intent = Intent(this, BindVerifyActivity::class.java)
                        intent.putExtra("title", "更换手机")
                        intent.putExtra("mobile", settingData.value)
                        intent.putExtra("account", account)
                        startActivityForResult(intent, REQUEST_CODE_FOR_BIND_MOBILE)
                    }
                }
                // bind weibo
                SettingData.SETTING_TYPE_BIND_WEIBO -> {
                    if (settingData.value == "") {
                        // Only the URL is requested here; the web bind screen opens in
                        // onThirdUrlResponse, which also dismisses the dialog on failure.
                        ZySDK.httpPresenter?.getThirdLoginUrl(HttpPresenter.WEIBO_LOGIN_OR_BIND, this)
                        progressDialog.show()
                    }
                }
                // bind QQ
                SettingData.SETTING_TYPE_BIND_QQ -> {
                    if (settingData.value == "") {
                        // Without a configured app id nothing starts and no progress dialog is
                        // shown, so only the log records the tap.
                        val qqAppId = getMetaData(QQ_APP_ID_KEY)
                        if (TextUtils.isEmpty(qqAppId)) {
                            zyLog("qqAppId 没有在manifest中配置")
                        } else {
                            val instance: Tencent = Tencent.createInstance(qqAppId, this)
                            // This activity is the listener, so the result arrives in onComplete,
                            // onError or onCancel.
                            instance.login(this, "all", this)
                            this.progressDialog.show()
                        }
                    }
                }
                // bind WeChat
                SettingData.SETTING_TYPE_BIND_WEIXIN -> {
                    if (settingData.value == "") {
                        wxAppId = getMetaData(WX_APP_ID_KEY)
                        if (TextUtils.isEmpty(wxAppId)) {
                            zyLog("wxAppId 没有在manifest中配置")
                        } else {
                            // The static action flag is set before the request is sent; state "2"
                            // goes with the request.
                            WXLoginActivity.action = "2"
                            val iwxapi: IWXAPI = WXAPIFactory.createWXAPI(this, wxAppId)
                            iwxapi.registerApp(wxAppId)
                            val req = SendAuth.Req()
                            req.scope = "snsapi_userinfo"
                            req.state = "2"
                            iwxapi.sendReq(req)
                            this.progressDialog.show()
                        }
                    }
                }
                // reset password
                SettingData.SETTING_TYPE_RESET_PASS -> {
                    // Reset needs the bound mobile from the cached bind info; with none, a toast
                    // is shown instead.
                    val mobile = bindInfo?.mobile ?: ""
                    if (TextUtils.isEmpty(mobile)) {
                        Toast.makeText(this, R.string.zhuoyue_title_79, Toast.LENGTH_SHORT).show()
                    } else {
                        val intent = Intent(this, ResetPwdActivity::class.java)
                        intent.putExtra("title", "重置密码")
                        intent.putExtra("mobile", mobile)
                        intent.putExtra("account", account)
                        startActivity(intent)
                    }
                }
                // modify password
                SettingData.SETTING_TYPE_MODIFY_PASS -> {
                    val intent = Intent(this, ModifyPwdActivity::class.java)
                    intent.putExtra("title", "修改密码")
                    intent.putExtra("account", account)
                    startActivity(intent)
                }
                // user feedback
                SettingData.SETTING_TYPE_USER_FEEDBACK -> {
                    val intent = Intent(this, FeedbackActivity::class.java)
                    intent.putExtra("title", "用户反馈")
                    startActivity(intent)
                }
                // about us
                SettingData.SETTING_TYPE_ABOUT_US -> {
                    val intent = Intent(this, AboutUsActivity::class.java)
                    intent.putExtra("title", "关于我们")
                    startActivity(intent)
                }
            }
        }
    }

    /**
     * The dialog is dismissed whatever the code, but the cache and list change only on code "1",
     * so a failed refresh keeps the previous entries.
     */
    override fun onBindInfoResponse(response: BindInfoRps) {
        progressDialog.dismiss()
        if (response.code == "1") {
            bindInfo = response
            val data = response.toSettingList(ZySDK.initData?.settings?.disableLogin)
            settingAdapter.updateData(data)
        }
    }

    /**
     * On success the progress dialog stays open while bind info is fetched again and is closed by
     * onBindInfoResponse; on failure it closes here. A toast with the server message shows either
     * way.
     */
    override fun onLoginResponse(response: LoginResponse) {
        if (response.code == "1") {
            ZySDK.httpPresenter?.getBindInfo(this)
        } else {
            progressDialog.dismiss()
        }
        responseToast(this,response.message)
    }


    /**
     * On success the fetched coin value is formatted into the label; on any other code the label
     * stays as it was and the message is toasted.
     */
    override fun onCoinRateResponse(coinRateRps: CoinRateRps) {
        if (coinRateRps.code == "1") {
            val formatTxt = String.format(resources.getString(R.string.zhuoyue_pay_detail_coin1), coinRateRps.coin)
            tvMyCoin.text = formatTxt
        } else {
            responseToast(this,coinRateRps.message)
        }
    }

    override fun onComplete(response: Any?) {
        zyLog("QQ bind onComplete")
        // The QQ access token is sent as the third argument with an empty code, unlike the WeChat
        // and Weibo calls, which pass their code second.
        val accessToken = (response as JSONObject).getString("access_token")
        ZySDK.httpPresenter?.thirdLoginOrBind(HttpPresenter.QQ_LOGIN_OR_BIND, "", accessToken, "2", this)
    }

    override fun onError(uiError: UiError) {
        zyLog("QQ bind onError ${uiError.errorMessage}")
        progressDialog.dismiss()
    }

    override fun onCancel() {
        zyLog("QQ bind onCancel")
        progressDialog.dismiss()
    }

    /**
     * Only logged; the progress dialog stays open.
     */
    override fun onWarning(code: Int) {
        zyLog("QQ bind onWarning $code")
    }

    override fun onThirdUrlResponse(response: ThirdUrlRps) {
        if (response.code == "1") {
            val intent = Intent(this, ThirdLoginWebActivity::class.java)
            intent.putExtra("title", "微博绑定")
            // The response's desc field carries the URL the web bind screen loads.
            intent.putExtra("url", response.desc)
            startActivityForResult(intent, REQUEST_CODE_FOR_WEB_BIND)
        } else {
            this.progressDialog.dismiss()
            responseToast(this,response.message)
        }
    }

    /**
     * The activity is finished before the SDK logout, the same order as the password-change case
     * in onNewIntent.
     */
    override fun dialogConfirm() {
        finish()
        ZySDK.logout()
    }

    override fun dialogCancel() {
        println()
    }

    companion object{
        /**
         * These two codes are what onActivityResult switches on to tell the web bind screen from
         * the mobile bind screens.
         */
        const val REQUEST_CODE_FOR_WEB_BIND = 0x0002
        const val REQUEST_CODE_FOR_BIND_MOBILE = 0x00003
        /**
         * Static, so it outlives this activity and is shared with later instances in the same
         * process; it is set only from a code "1" bind response.
         */
        var bindInfo: BindInfoRps? = null
    }
}
