/*
 * Robolectric tests of the account centre, which a tap on the SDK's floating button opens after
 * login. Each test builds a game through Harness, logs in, sets StubServer state where needed and
 * opens PersonalCenterActivity with centre(). It then drives one row's screens, checking toasts,
 * dialogs, row values, ZySDK.loginUser and the game's last event. Screens started by the code
 * under test are built by hand from their intents, so results go back through receiveResult and
 * intents that return to the centre go through centreCtl.newIntent.
 */
package com.zenranex

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView
import com.tencent.mm.opensdk.channel.a.b as WxCheckSum
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.zenranex.Harness.NAME
import com.zenranex.Harness.button
import com.zenranex.Harness.click
import com.zenranex.Harness.dialog
import com.zenranex.Harness.game
import com.zenranex.Harness.login
import com.zenranex.Harness.next
import com.zenranex.Harness.toast
import com.zenranex.Harness.type
import com.zenranex.Harness.view
import com.zenranex.Harness.waitFor
import com.zenranex.core.http.response.BaseResponse
import com.zenranex.stub.StubServer
import com.zenranex.zhuoyue.R
import com.zenranex.zhuoyue.ZySDK
import com.zenranex.zhuoyue.view.BindMobileView
import com.zenranex.zhuoyue.view.VerifyCodeView
import com.zenranex.zhuoyue.view.activity.AboutUsActivity
import com.zenranex.zhuoyue.view.activity.BindMobileActivity
import com.zenranex.zhuoyue.view.activity.BindVerifyActivity
import com.zenranex.zhuoyue.view.activity.FeedbackActivity
import com.zenranex.zhuoyue.view.activity.LoginFragmentActivity
import com.zenranex.zhuoyue.view.activity.ModifyPwdActivity
import com.zenranex.zhuoyue.view.activity.PersonalCenterActivity
import com.zenranex.zhuoyue.view.activity.RebindMobileActivity
import com.zenranex.zhuoyue.view.activity.ResetPwdActivity
import com.zenranex.zhuoyue.view.activity.ThirdLoginWebActivity
import com.zenranex.zhuoyue.view.activity.WXLoginActivity
import com.zenranex.zhuoyue.view.dialog.AutoLoginDialog
import com.zenranex.zhuoyue.view.widget.FloatToolBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class AccountCentreTest {
    /**
     * Set by each centre() call and kept so a test can hand the centre an intent started by a
     * later screen, as onNewIntent would receive it.
     */
    private lateinit var centreCtl: ActivityController<PersonalCenterActivity>

    /** Taps the floating button the SDK put on the game's content view, and opens the centre it starts. */
    private fun centre(game: TestGame, loaded: Boolean = true): PersonalCenterActivity {
        // single() fails the test unless exactly one FloatToolBar sits directly inside the content
        // frame.
        val bar = game.findViewById<FrameLayout>(android.R.id.content).let { root ->
            (0 until root.childCount).map { root.getChildAt(it) }.filterIsInstance<FloatToolBar>().single()
        }
        // A down and then an up at the bar's centre, in window coordinates, are sent through the
        // root view so the tap reaches the bar by normal touch dispatch. For example, a 100×100
        // bar at (0, 300) is tapped at (50, 350).
        val at = IntArray(2).also { bar.getLocationInWindow(it) }
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            bar.rootView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + bar.width / 2f, at[1] + bar.height / 2f, 0))
        }
        // The tap must have started the centre; building it from that intent keeps any extras the
        // bar put in.
        val intent = shadowOf(game).nextStartedActivity
        assertEquals(PersonalCenterActivity::class.java.name, intent.component!!.className)
        centreCtl = Robolectric.buildActivity(PersonalCenterActivity::class.java, intent).setup()
        // Passing loaded = false skips this wait, for tests where the bind-info request fails and
        // bindInfo stays null.
        if (loaded) waitFor("bind info") { PersonalCenterActivity.bindInfo != null }
        return centreCtl.get()
    }

    /** The settings rows as shown, by title. */
    private fun rows(centre: Activity): Map<String, View> =
        Harness.rows(centre.view(R.id.zhuoyue_personal_rv))
            .associateBy { it.findViewById<TextView>(R.id.zhuoyue_holder_my_setting_tv_title).text.toString() }

    /**
     * The !! fails when no row has that title; for example, with "qq" in disableLogin the centre
     * shows no QQ row at all.
     */
    private fun value(centre: Activity, title: String) =
        rows(centre)[title]!!.findViewById<TextView>(R.id.zhuoyue_holder_my_setting_tv_value).text.toString()

    /** Clicks a code-send button and returns the code the stand-in "sent" to [mobile]. */
    private fun sms(send: View, mobile: String): String {
        click(send)
        // The code is read only after the success toast, which shows the server has answered and
        // recorded it; the !! below fails if nothing was recorded.
        waitFor("the code") { toast() == "获取验证码：发送成功" }
        return StubServer.lastSms(mobile)!!
    }

    /** Binds [mobile] to the logged-in account on the server, as set-up. */
    private fun bindOnServer(mobile: String) {
        val done = mutableListOf<String>()
        val presenter = ZySDK.httpPresenter!!
        // The binding runs through the presenter without any screen, so the centre later opens
        // with the mobile already bound.
        presenter.sendBindMobileVerifyCode(mobile, object : VerifyCodeView {
            override fun onVerifyCodeResponse(response: BaseResponse) {
                // The send reply's code is not checked; the bind runs anyway with whatever code
                // StubServer last recorded for this mobile.
                presenter.bindMobile(mobile, Harness.PASSWORD, StubServer.lastSms(mobile)!!, object : BindMobileView {
                    override fun onBindMobileResponse(response: BaseResponse) { done += response.code }
                })
            }
        })
        // Only a single answer with code "1" ends the wait; a failed bind records another code and
        // the list never matches.
        waitFor("the binding") { done == listOf("1") }
    }

    @Test
    fun floatingButtonOpensTheCentreWithAccountCoinsBindingsAndLogout() {
        // With "qq" disabled, the centre's row list checked below has no QQ entry.
        val game = game(mapOf("disableLogin" to listOf("qq")))
        // Coins are set before the centre opens, so its coin display reads 1234 followed by the
        // currency suffix.
        StubServer.setCoins(NAME, 1234)
        login(game)
        val centre = centre(game)
        assertEquals("个人中心", centre.view<TextView>(R.id.zhuoyue_tv_title).text.toString())
        assertEquals(NAME, centre.view<TextView>(R.id.zhuoyue_personal_tv_account).text.toString())
        waitFor("coins") { centre.view<TextView>(R.id.zhuoyue_personal_tv_coin).text.toString() == "1234卓越币" }
        assertEquals(listOf("绑定手机", "绑定微信", "绑定微博", "重置密码", "修改密码", "用户反馈", "关于我们"), rows(centre).keys.toList())
        assertEquals("未绑定", value(centre, "绑定手机"))
        // The title bar's right button asks for logout; confirming finishes the centre, reports
        // "logout" to the game and clears ZySDK.loginUser.
        click(centre.view(R.id.zhuoyue_tv_right))
        click(dialog()!!.button(R.id.zhuoyue_btn_confirm_yes))
        assertTrue(centre.isFinishing)
        assertEquals("logout", game.events.last())
        assertEquals(null, ZySDK.loginUser)
    }

    @Test
    fun bindMobileWithItsCodeThenTheCentreShowsItMasked() {
        val game = game()
        login(game)
        val centre = centre(game)
        click(rows(centre)["绑定手机"]!!)
        val bind = next(centre, BindMobileActivity::class.java)
        assertEquals(NAME, bind.view<TextView>(R.id.zhuoyue_bind_mobile_tv_account).text.toString())
        type(bind.view(R.id.zhuoyue_bind_mobile_et_mobile), "13800138000")
        // The code field gets the code StubServer recorded when the send button was tapped, so the
        // bind uses a valid code.
        type(bind.view(R.id.zhuoyue_bind_mobile_et_code), sms(bind.view(R.id.zhuoyue_bind_mobile_btn_code_send), "13800138000"))
        type(bind.view(R.id.zhuoyue_bind_mobile_et_password), Harness.PASSWORD)
        click(bind.view(R.id.zhuoyue_bind_mobile_btn_bind))
        waitFor("bound") { bind.isFinishing }
        assertEquals("绑定成功", toast())
        assertEquals("13800138000", ZySDK.loginUser!!.mobile)
        // Results do not travel between activities that were built separately, so the bind
        // screen's result is handed to the centre by hand.
        val started = shadowOf(centre).nextStartedActivityForResult
        shadowOf(centre).receiveResult(started.intent, shadowOf(bind).resultCode, shadowOf(bind).resultIntent)
        // The mobile is masked as the first three digits, four stars and the last four:
        // 13800138000 shows as 138****8000.
        waitFor("the masked mobile") { value(centre, "绑定手机") == "138****8000" }
    }

    @Test
    fun changeTheBoundMobileAfterVerifyingTheOldOne() {
        val game = game()
        login(game)
        // The mobile is bound before the centre opens, so the row already shows it and leads to
        // verification instead of the bind screen.
        bindOnServer("13800138000")
        val centre = centre(game)
        assertEquals("138****8000", value(centre, "绑定手机"))
        click(rows(centre)["绑定手机"]!!)
        val started = shadowOf(centre).nextStartedActivityForResult
        // The verify screen is started for a result, under the bind-mobile request code.
        assertEquals(PersonalCenterActivity.REQUEST_CODE_FOR_BIND_MOBILE, started.requestCode)
        val verify = next(centre, BindVerifyActivity::class.java)
        assertEquals("更换手机", verify.view<TextView>(R.id.zhuoyue_tv_title).text.toString())
        assertEquals("已绑定手机：138****8000", verify.view<TextView>(R.id.zhuoyue_bindverify_tv_mobile).text.toString())
        assertEquals(NAME, verify.view<TextView>(R.id.zhuoyue_bindverify_tv_account).text.toString())
        val code = sms(verify.view(R.id.zhuoyue_bindverify_btn_code_send), "13800138000")
        // A wrong code is tried first, to check that the server refuses it with a toast before the
        // real code is typed.
        type(verify.view(R.id.zhuoyue_bindverify_et_code), "x")
        click(verify.view(R.id.zhuoyue_bindverify_btn_verify))
        waitFor("a wrong code refused") { toast() == "验证码错误" }
        Thread.sleep(1000)
        type(verify.view(R.id.zhuoyue_bindverify_et_code), code)
        click(verify.view(R.id.zhuoyue_bindverify_btn_verify))
        // Verification has succeeded once the verify screen starts the next screen.
        waitFor("verified") { shadowOf(verify).peekNextStartedActivity() != null }
        val rebind = next(verify, RebindMobileActivity::class.java)
        type(rebind.view(R.id.zhuoyue_rebind_et_mobile), "13900139000")
        type(rebind.view(R.id.zhuoyue_rebind_et_code), sms(rebind.view(R.id.zhuoyue_rebind_btn_code_send), "13900139000"))
        click(rebind.view(R.id.zhuoyue_rebind_btn_rebind))
        waitFor("rebound") { toast() == "绑定成功" }
        assertEquals("13900139000", ZySDK.loginUser!!.mobile)
        // After rebinding, the rebind screen starts the centre itself instead of returning a
        // result.
        assertEquals(PersonalCenterActivity::class.java.name, shadowOf(rebind).nextStartedActivity.component!!.className)
        // Starting the single-task centre finishes the two screens above it, and the centre gets BindVerifyActivity's cancel
        shadowOf(centre).receiveResult(started.intent, Activity.RESULT_CANCELED, null)
        // After the cancel result, the row shows the new number masked: 13900139000 becomes
        // 139****9000.
        waitFor("the new masked mobile") { value(centre, "绑定手机") == "139****9000" }
    }

    /** The intent WeChat sends back to WXLoginActivity with an auth answer for [code]. */
    private fun wechatAnswer(game: Activity, code: String): Intent {
        // errCode 0 is success in the WeChat SDK; state "2" equals the value that
        // WXLoginActivity.action holds once the WeChat bind row is tapped.
        val resp = SendAuth.Resp().apply { errCode = 0; this.code = code; state = "2" }
        val content = "weixin://sendresp?appid=wx0123456789abcdef"
        return Intent(game, WXLoginActivity::class.java).putExtras(Bundle().also { resp.toBundle(it) })
            .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
            .putExtra("_mmessage_content", content).putExtra("_mmessage_sdkVersion", 0x27000d00)
            .putExtra("_mmessage_appPackage", "com.tencent.mm").putExtra("_wxapi_command_type", 1)
            .putExtra("_mmessage_checksum", WxCheckSum.a(content, 0x27000d00, "com.tencent.mm"))
    }

    @Test
    fun bindQqWeChatAndWeiboFromTheCentre() {
        val game = game()
        login(game)
        val centre = centre(game)
        // With no disabled channels the QQ row is present, and tapping it binds at once with a
        // success toast.
        click(rows(centre)["绑定QQ"]!!)
        waitFor("QQ bound") { value(centre, "绑定QQ") == "已绑定" }
        assertEquals("绑定成功", toast())

        click(rows(centre)["绑定微信"]!!)
        // No WeChat here: sendReq goes nowhere and the centre waits for WeChat's answer
        assertTrue(dialog()!!.isShowing)
        assertEquals("2", WXLoginActivity.action)
        // WeChat's answer is delivered by building WXLoginActivity from that intent, as WeChat
        // would start it.
        val wx = Robolectric.buildActivity(WXLoginActivity::class.java, wechatAnswer(game, "wx-code-1")).setup().get()
        // WXLoginActivity then starts the centre, and that intent reaches the open centre as a new
        // intent, after which the WeChat row shows as bound.
        centreCtl.newIntent(next(wx, PersonalCenterActivity::class.java).intent)
        waitFor("WeChat bound") { value(centre, "绑定微信") == "已绑定" }

        click(rows(centre)["绑定微博"]!!)
        // Robolectric keeps every start in its for-result list, so wait for the Weibo page itself
        waitFor("the Weibo page") {
            shadowOf(centre).peekNextStartedActivityForResult()?.intent?.component?.className == ThirdLoginWebActivity::class.java.name
        }
        val started = shadowOf(centre).nextStartedActivityForResult
        val web = Robolectric.buildActivity(ThirdLoginWebActivity::class.java, started.intent).setup().get()
        val webView = web.view<WebView>(R.id.zhuoyue_web_view)
        // The Weibo page first loads the authorize address.
        assertTrue(shadowOf(webView).lastLoadedUrl.endsWith("sdk.gamesdk.example/weibo/authorize"))
        // A redirect to the Weibo page carrying a code is fed to the WebView's client, as if the
        // authorize page had sent it; the web screen then finishes with its result.
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, "http://sdk.studio.example/pages/ThirdParty/weibo.html?code=weibo_user")
        assertTrue(web.isFinishing)
        shadowOf(centre).receiveResult(started.intent, shadowOf(web).resultCode, shadowOf(web).resultIntent)
        waitFor("Weibo bound") { value(centre, "绑定微博") == "已绑定" }
    }

    @Test
    fun resetPasswordWithACodeToTheBoundMobileEndsInLogout() {
        val game = game()
        login(game)
        // Reset needs a bound mobile, so one is bound before the centre opens.
        bindOnServer("13800138000")
        val centre = centre(game)
        click(rows(centre)["重置密码"]!!)
        val reset = next(centre, ResetPwdActivity::class.java)
        assertEquals("已绑定手机：138****8000", reset.view<TextView>(R.id.zhuoyue_reset_pass_tv_mobile).text.toString())
        type(reset.view(R.id.zhuoyue_reset_pass_et_code), sms(reset.view(R.id.zhuoyue_reset_pass_btn_code_send), "13800138000"))
        type(reset.view(R.id.zhuoyue_reset_pass_et_new_password), "654321")
        click(reset.view(R.id.zhuoyue_reset_pass_btn_reset_pass))
        waitFor("the success dialog") { dialog()?.findViewById<TextView>(R.id.zhuoyue_tv_title_confirm)?.text == "密码重置成功,将返回登录页面" }
        // The stored login user already holds the new password by the time the dialog shows.
        assertEquals("654321", ZySDK.loginUser!!.password)
        click(dialog()!!.button(R.id.zhuoyue_btn_confirm_yes))
        // Confirming makes the reset screen start the centre; that new intent finishes the centre
        // and logs the game out.
        centreCtl.newIntent(next(reset, PersonalCenterActivity::class.java).intent)
        assertTrue(centre.isFinishing)
        assertEquals("logout", game.events.last())
        // Logged out for real: the game's next login opens the login screen, with no auto-login dialog
        game.connector.login()
        assertFalse(dialog() is AutoLoginDialog)
        next(game, LoginFragmentActivity::class.java)
    }

    @Test
    fun modifyPasswordChecksItsFieldsThenLoginTakesTheNewOne() {
        val game = game(mapOf("identity" to "off"))
        login(game)
        val centre = centre(game)
        click(rows(centre)["修改密码"]!!)
        val modify = next(centre, ModifyPwdActivity::class.java)
        assertEquals(NAME, modify.view<TextView>(R.id.zhuoyue_change_pass_tv_account).text.toString())
        val change = modify.view<View>(R.id.zhuoyue_change_pass_btn_change)
        // Each triple holds the old password, the new password and the expected toast; the cases
        // cover an empty old password, an empty new password and a wrong old password.
        for ((old, new, says) in listOf(Triple("", "654321", "请输入密码"), Triple("123456", "", "请输入新密码"), Triple("000000", "654321", "原密码错误"))) {
            type(modify.view(R.id.zhuoyue_change_pass_et_pass), old)
            type(modify.view(R.id.zhuoyue_change_pass_et_new_pass), new)
            click(change)
            waitFor(says) { toast() == says }
            Thread.sleep(1000)
        }
        // Only the old password is retyped, since the new-password field still holds 654321 from
        // the last case.
        type(modify.view(R.id.zhuoyue_change_pass_et_pass), Harness.PASSWORD)
        click(change)
        waitFor("the success dialog") { dialog()?.findViewById<TextView>(R.id.zhuoyue_tv_title_confirm)?.text == "密码修改成功,将返回登录页面" }
        click(dialog()!!.button(R.id.zhuoyue_btn_confirm_yes))
        // As after a reset, the centre's new intent logs the game out.
        centreCtl.newIntent(next(modify, PersonalCenterActivity::class.java).intent)
        assertEquals("logout", game.events.last())
        // The game logs in again, with no auto-login dialog: the token list, a new login, the account screen
        game.connector.login()
        assertFalse(dialog() is AutoLoginDialog)
        val screen = next(game, LoginFragmentActivity::class.java)
        // Each click moves to another fragment, so the shown view is looked up again before every
        // step.
        click(Harness.shown(screen)!!.view(R.id.zhuoyue_token_tv_new_login))
        click(Harness.shown(screen)!!.view(R.id.zhuoyue_select_login_btn_login))
        val account = Harness.shown(screen)!!
        type(account.view(R.id.zhuoyue_account_et_login_account), NAME)
        type(account.view(R.id.zhuoyue_account_et_login_password), "654321")
        click(account.view(R.id.zhuoyue_account_btn_login))
        // The game's last event starts with "login:" only once the new password has been accepted.
        waitFor("login with the new password") { game.events.last().startsWith("login:") }
    }

    @Test
    fun feedbackOpensTheSupportPageAndAboutUsShowsTheSdkVersion() {
        val game = game()
        login(game)
        val centre = centre(game)
        click(rows(centre)["用户反馈"]!!)
        val feedback = next(centre, FeedbackActivity::class.java)
        assertEquals("用户反馈", feedback.view<TextView>(R.id.zhuoyue_tv_title).text.toString())
        // Feedback loads exactly this address in its WebView, and the about screen shows version
        // 1.0.
        assertEquals("http://support.example", shadowOf(feedback.view<WebView>(R.id.zhuoyue_web_view)).lastLoadedUrl)
        click(rows(centre)["关于我们"]!!)
        val about = next(centre, AboutUsActivity::class.java)
        assertEquals("版本号：1.0", about.view<TextView>(R.id.zhuoyue_about_tv_version).text.toString())
    }

    @Test
    fun anExpiredSessionShowsTheServersMessageAndTapsWaitForBindings() {
        val game = game()
        login(game)
        StubServer.reset() // the server forgets the session: code 5
        // The bind-info wait is skipped, since the forgotten session leaves bindInfo unfilled.
        val centre = centre(game, loaded = false)
        // Waits for the expired-session toast and for the waiting dialog to close.
        waitFor("both answers") { toast() == "登录已失效，请重新登录" && !dialog()!!.isShowing }
        click(rows(centre)["绑定手机"]!!)
        assertEquals("正在获取绑定信息，请稍后再试", toast())
        // Without bind info, the row only shows a toast and starts no screen.
        assertEquals(null, shadowOf(centre).nextStartedActivity)
    }

    @Test
    fun bindMobileChecksItsFieldsAndResetNeedsABoundMobile() {
        val game = game()
        login(game)
        val centre = centre(game)
        click(rows(centre)["重置密码"]!!)
        // Reset is refused with a toast, and no screen opens, while no mobile is bound.
        assertEquals("请先绑定手机后再重置密码", toast())
        click(rows(centre)["绑定手机"]!!)
        val bind = next(centre, BindMobileActivity::class.java)
        // Ten digits: the send button refuses the number at once, so the toast is checked without
        // waiting.
        type(bind.view(R.id.zhuoyue_bind_mobile_et_mobile), "1380013800")
        click(bind.view(R.id.zhuoyue_bind_mobile_btn_code_send))
        assertEquals("请输入正确的11位手机号", toast())
        // Each case is mobile|code|password|expected toast; for example, "|1|x|请输入手机号" splits into
        // an empty mobile, code 1 and password x. Empty fields are reported in field order, and
        // 000000 is a code the server refuses.
        for (case in listOf("|1|x|请输入手机号", "13800138000||x|请输入验证码", "13800138000|1||请输入密码", "13800138000|000000|x|验证码错误")) {
            val (mobile, code, password, says) = case.split("|")
            type(bind.view(R.id.zhuoyue_bind_mobile_et_mobile), mobile)
            type(bind.view(R.id.zhuoyue_bind_mobile_et_code), code)
            type(bind.view(R.id.zhuoyue_bind_mobile_et_password), password)
            click(bind.view(R.id.zhuoyue_bind_mobile_btn_bind))
            waitFor(says) { toast() == says }
            Thread.sleep(1000)
        }
        // After every refusal the bind screen stays open and the user's mobile is still empty.
        assertFalse(bind.isFinishing)
        assertEquals("", ZySDK.loginUser!!.mobile)
    }
}
