/*
 * Acts as the single entry point through which a host app drives the SDK: init builds the storage
 * and HTTP presenters and must run before login, pay, exit or the float bar, which otherwise only
 * log a message. Login results come back through onLoginSuccess, which shows the float bar and
 * then notifies the host listener. Anti-addiction reporting can start a background thread that
 * polls the remaining play time. Once none is left, that thread forces the process to exit.
 */
package com.zenranex.zhuoyue

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import com.zenranex.core.http.response.BaseResponse
import com.zenranex.core.utils.getMetaData
import com.zenranex.zhuoyue.model.createConfirmDialog
import com.zenranex.zhuoyue.model.data.AppInfo
import com.zenranex.zhuoyue.model.data.response.AntiAddictionRps
import com.zenranex.zhuoyue.model.data.response.CheckRemainRps
import com.zenranex.zhuoyue.model.data.response.CoinRateRps
import com.zenranex.zhuoyue.model.data.response.InitResponse
import com.zenranex.zhuoyue.model.data.response.LoginResponse
import com.zenranex.zhuoyue.model.zyLog
import com.zenranex.zhuoyue.presenter.DataStorePresenter
import com.zenranex.zhuoyue.presenter.DataStorePresenterImpl2
import com.zenranex.zhuoyue.presenter.HttpPresenter
import com.zenranex.zhuoyue.presenter.HttpPresenterImpl
import com.zenranex.zhuoyue.view.CheckRemainView
import com.zenranex.zhuoyue.view.InfoReportView
import com.zenranex.zhuoyue.view.OnConfirmListener
import com.zenranex.zhuoyue.view.activity.LoginFragmentActivity
import com.zenranex.zhuoyue.view.activity.PersonalCenterActivity
import com.zenranex.zhuoyue.view.dialog.AutoLoginDialog
import com.zenranex.zhuoyue.view.dialog.PayDialog
import com.zenranex.zhuoyue.view.fragment.BaseFragment
import com.zenranex.zhuoyue.view.widget.FloatToolBar
import java.lang.ref.SoftReference
import kotlin.system.exitProcess

/**
 * @des 卓越对外提供接口类
 */
object ZySDK {
    /**
     * Both presenters stay null until init runs, so every call made through them with ?. is
     * skipped before then.
     */
    internal var httpPresenter: HttpPresenter? = null
    internal var storePresenter: DataStorePresenter? = null
    internal var zySDKListener: ZySDKListener? = null
    /**
     * Held softly so the SDK does not keep the host activity alive; every reader checks get() for
     * null and then does nothing.
     */
    internal var activityRf: SoftReference<Activity>? = null
    internal var appInfo: AppInfo? = null
    internal var initData: InitResponse? = null
    internal var antiAddiction: AntiAddictionRps? = null
    /**
     * Users read from storage during init; when this is null or empty, login goes to the
     * select-login screen.
     */
    internal var loginUserList: ArrayList<LoginResponse>? = null
    internal var loginUser: LoginResponse? = null
    internal var coinRate: CoinRateRps? = null
    internal var mockRecharge = false

    /**
     * @param debug 是否为调试模式
     * @param mockRecharge 是否模拟充值
     * @param appInfo 初始化信息
     * @param activity
     * @param zySDKListener 回调对象
     */
    fun init(
        debug: Boolean,
        mockRecharge: Boolean,
        appInfo: AppInfo,
        activity: Activity,
        zySDKListener: ZySDKListener
    ) {
        this.mockRecharge = mockRecharge
        this.appInfo = appInfo
        // The store is created before the user list is read, because the stored users it supplies
        // decide which screen login opens.
        storePresenter = DataStorePresenterImpl2(activity)
        loginUserList = storePresenter?.getLoginUserList()
        this.zySDKListener = zySDKListener
        activityRf = SoftReference(activity)
        // The version passed to the HTTP layer comes from the manifest meta-data key
        // zhuoyue_sdk_version, falling back to "1.0" when that lookup gives null or the activity
        // is already gone.
        httpPresenter = HttpPresenterImpl(
            debug, activityRf?.get()?.getMetaData("zhuoyue_sdk_version") ?: "1.0", appInfo
        )
        httpPresenter?.init(activity)//初始化接口
    }

    /**
     * 拉起登录
     */
    fun login() {
        if (activityRf == null) {
            zyLog("请先调用ZySDK.init()初始化SDK")
            return
        }
        // A reclaimed activity makes login return without any message.
        val activity = activityRf?.get() ?: return
        // The select-login screen is shown when no users are stored, the token login when users
        // are stored but auto login is off.
        if (loginUserList.isNullOrEmpty()) {//非自动登录
            val intent = Intent(activity, LoginFragmentActivity::class.java)
            intent.putExtra("fragment", BaseFragment.SELECT_LOGIN)
            activity.startActivity(intent)
        } else if (storePresenter?.getAutoLogin() == true) {//自动登录
            AutoLoginDialog(activity).show()
        } else {//非自动登录
            val intent = Intent(activity, LoginFragmentActivity::class.java)
            intent.putExtra("fragment", BaseFragment.TOKEN_LOGIN)
            activity.startActivity(intent)
        }
    }

    /**
     * 注销
     */
    fun logout() {
        loginUser = null
        coinRate = null
        PersonalCenterActivity.bindInfo = null
        loopThread = null
        // With auto login off, the next login opens the token-login screen rather than the
        // auto-login dialog while users are stored. The float bar flag is not reset, so the bar is
        // not shown again.
        storePresenter?.saveAutoLogin(false)
        zySDKListener?.logoutSuccess()
    }

    /**
     * @param productId 商品ID
     * @param productOrder 订单信息
     */
    fun pay(productId: String, productOrder: String) {
        if (activityRf == null) {
            zyLog("请先调用ZySDK.init()初始化SDK")
            return
        }
        val activity = activityRf?.get()
        if (null != activity) {
            PayDialog(productId, productOrder, activity).show()
        }
    }

    /**
     * Resume and pause send actions "i" and "o" and toggle checkRemain. While paused, the polling
     * thread keeps sleeping but skips the remaining-time request.
     */
    fun reportResume(userId: String, identity: String, idNum: String) {
        checkRemain = true
        reportInfo(userId, identity, idNum, "i")
    }

    fun reportPause(userId: String, identity: String, idNum: String) {
        checkRemain = false
        reportInfo(userId, identity, idNum, "o")
    }

    //实名认证信息提交
    private fun reportInfo(userId: String, identity: String, idNum: String, action: String) {
        // Nothing is reported unless the init data has enabled anti-addiction; a null
        // antiAddiction counts as disabled.
        if (antiAddiction?.fcm_enable == AntiAddictionRps.ANTI_ADDICTION_OPEN) {
            httpPresenter?.infoReport(userId, identity, idNum, action,
                object : InfoReportView {
                    override fun onInfoReportResponse(response: BaseResponse) {
                        // Polling starts only after a successful report (code "1") for identity
                        // "1". Repeated reports start no second thread, because timeLoop creates
                        // one only when none exists.
                        if (response.code == "1" && identity == "1") {
                            timeLoop(userId)
                        }
                    }
                })
        }
    }

    /**
     * Shows the float bar before notifying the host, passing accountid as uid and token as
     * session.
     */
    internal fun onLoginSuccess(response: LoginResponse) {
        showFloatBar()
        zySDKListener?.loginSuccess(response.accountid, response.token)
    }

    /**
     * Set once and never cleared, so the float bar is created at most once per process, even
     * across logout and re-login.
     */
    private var showFloatBar = false
    private fun showFloatBar() {
        if (activityRf == null) {
            zyLog("请先调用ZySDK.init()初始化SDK")
            return
        }
        if (showFloatBar) return
        val activity = activityRf?.get()
        if (activity != null) {
            // Tapping the bar opens the personal center screen, with its title passed as an extra.
            FloatToolBar(activity).apply {
                setOnClickListener {
                    val intent = Intent(activity, PersonalCenterActivity::class.java)
                    intent.putExtra("title", "个人中心")
                    activity.startActivity(intent)
                }
                show()
            }
        }
        showFloatBar = true
    }

    /**
     * 退出游戏
     */
    fun exit() {
        if (activityRf == null) {
            zyLog("请先调用ZySDK.init()初始化SDK")
            return
        }
        val activity = activityRf?.get()
        if (activity != null) {
            // Confirming only notifies the host through exitSuccess; the SDK does not end the
            // process here. Cancel does nothing beyond println.
            val exitDialog = createConfirmDialog(
                activity,
                true,
                activity.getString(R.string.zhuoyue_title_84),
                true,
                object : OnConfirmListener {
                    override fun dialogConfirm() {
                        zySDKListener?.exitSuccess()
                    }

                    override fun dialogCancel() {
                        println()
                    }
                }
            )
            exitDialog.show()
        }
    }

    @Volatile private var isLoop = true
    @Volatile private var checkRemain = true
    @Volatile private var loopThread: Thread? = null
    internal fun timeLoop(userId: String) {
        // At most one polling thread serves the logged-in user: logout clears loopThread, which
        // ends that thread after its sleep, and the next login starts a new one. Once isLoop is
        // false no thread polls again.
        if (null == loopThread) {
            loopThread = Thread {
                while (isLoop && loopThread == Thread.currentThread()) {
                    if (checkRemain) checkRemain(userId)
                    // The interval is fcm_interval in minutes, defaulting to 1. For "5" the thread
                    // sleeps 5 * 60 * 1000 = 300000 ms between checks, and the first check runs
                    // before the first sleep. A value that is not a whole number makes toLong
                    // throw, which ends the thread.
                    val interval =
                        antiAddiction?.fcm_interval ?: "1"
                    Thread.sleep(interval.toLong() * 60 * 1000)
                }
            }

            loopThread?.start()
        }
    }

    private fun checkRemain(userId: String) {
        httpPresenter?.checkRemain(userId, object : CheckRemainView {
            override fun onCheckRemainResponse(response: CheckRemainRps) {
                if (response.code == "1") {
                    // A remain of "0" means no play time is left. A dialog that cannot be
                    // cancelled then offers only a button that exits the process.
                    if (response.remain == "0") {
                        // If the activity is gone, the callback returns before isLoop is cleared,
                        // so polling continues and the check repeats on the next interval.
                        val builder = AlertDialog.Builder(activityRf?.get() ?: return)
                        builder.setTitle(activityRf?.get()?.getString(R.string.zhuoyue_title_83))
                            .setPositiveButton("是") { _, _ ->
                                exitProcess(0)
                            }
                            .setCancelable(false)
                            .create().show()
                        // Cleared after the dialog is shown, so the loop ends when its current
                        // sleep finishes.
                        isLoop = false
                    }
                }
            }
        })
    }
}
