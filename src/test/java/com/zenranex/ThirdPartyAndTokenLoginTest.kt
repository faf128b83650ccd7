/*
 * Drives the SDK's login screens under Robolectric against a stub server: third-party logins from
 * the select-login list, account login with the real-name checks, and stored-token login through
 * the auto-login dialog and the token list. Each test builds a TestGame, optionally with an
 * identity mode, builds the login activity that the connector starts, and steps through the
 * fragments found with shown. Success is read from ZySDK.loginUser and from the game's event list,
 * where logins are counted by their "login:" entries and the third colon-separated field of the
 * last entry must equal the account id.
 */
package com.zenranex

import android.content.Intent
import android.os.Looper
import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import android.view.View
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.TextView
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.zenranex.Harness.button
import com.zenranex.Harness.click
import com.zenranex.Harness.game
import com.zenranex.Harness.login
import com.zenranex.Harness.next
import com.zenranex.Harness.shown
import com.zenranex.Harness.toast
import com.zenranex.Harness.type
import com.zenranex.Harness.view
import com.zenranex.Harness.waitFor
import com.zenranex.stub.StubServer
import com.zenranex.zhuoyue.R
import com.zenranex.zhuoyue.ZySDK
import com.zenranex.zhuoyue.view.activity.LoginFragmentActivity
import com.zenranex.zhuoyue.view.activity.ThirdLoginWebActivity
import com.zenranex.zhuoyue.view.activity.WXLoginActivity
import com.zenranex.zhuoyue.view.dialog.AutoLoginDialog
import com.zenranex.zhuoyue.view.fragment.IdCardVerifyFragment
import com.zenranex.zhuoyue.view.fragment.SelectLoginFragment
import com.zenranex.zhuoyue.view.fragment.TokenLoginFragment2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ThirdPartyAndTokenLoginTest {
    private fun logins(game: TestGame) = game.events.count { it.startsWith("login:") }

    /**
     * Advances the main looper's clock, so delayed posts run without real waiting.
     */
    private fun later(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * The newest showing dialog that has a yes button; the real-name question and the delete
     * prompt are both found this way.
     */
    private fun confirmDialog() = ShadowDialog.getShownDialogs()
        .last { it.isShowing && it.findViewById<View>(R.id.zhuoyue_btn_confirm_yes) != null }

    /** game.login() up to the select-login screen, agreement box checked. */
    private fun selectLogin(game: TestGame): ActivityController<LoginFragmentActivity> {
        // Robolectric only records the activity that the connector's login starts, so it is built
        // from that intent; clicking only when the box is unchecked leaves it checked either way.
        game.connector.login()
        val screen = Robolectric.buildActivity(LoginFragmentActivity::class.java, shadowOf(game).nextStartedActivity).setup()
        val agreement = shown(screen.get())!!.view<CheckBox>(R.id.zhuoyue_select_login_cb_agreement)
        if (!agreement.isChecked) click(agreement)
        return screen
    }

    /**
     * Rows of the third-party login list by position; the tests use 0, 1 and 2 for the QQ, WeChat
     * and Weibo buttons.
     */
    private fun thirdLoginButton(select: Fragment, position: Int): View =
        select.view<RecyclerView>(R.id.zhuoyue_select_login_rv_third_login).findViewHolderForAdapterPosition(position)!!.itemView

    private fun accountLogin(game: TestGame): LoginFragmentActivity {
        val screen = selectLogin(game).get()
        // Moves from select-login to the account form, then enters the shared test account's name
        // and password.
        click(shown(screen)!!.view(R.id.zhuoyue_select_login_btn_login))
        val account = shown(screen)!!
        type(account.view(R.id.zhuoyue_account_et_login_account), Harness.NAME)
        type(account.view(R.id.zhuoyue_account_et_login_password), Harness.PASSWORD)
        click(account.view(R.id.zhuoyue_account_btn_login))
        return screen
    }

    private fun verifyIdCard(screen: LoginFragmentActivity, number: String) {
        val verify = shown(screen) as IdCardVerifyFragment
        type(verify.view(R.id.zhuoyue_idcard_verify_et_idcard_name), "张三")
        type(verify.view(R.id.zhuoyue_idcard_verify_et_idcard_number), number)
        click(verify.view(R.id.zhuoyue_idcard_verify_btn_verify))
    }

    /**
     * Waits for exactly one login, then checks the login type, the account name's prefix, and that
     * the last event's third field matches the stored account id.
     */
    private fun assertLoggedInAs(game: TestGame, loginType: String, namePrefix: String) {
        waitFor("login") { logins(game) == 1 }
        assertEquals(loginType, ZySDK.loginUser!!.loginType)
        assertTrue(ZySDK.loginUser!!.realaccountname.startsWith(namePrefix))
        assertEquals(ZySDK.loginUser!!.accountid, game.events.last().split(":")[2])
    }

    @Test
    fun qqButtonLogsInThroughTheSdkServer() {
        // Identity "off" skips the real-name check, so the QQ login completes at once.
        val game = game(mapOf("identity" to "off"))
        val screen = selectLogin(game).get()
        click(thirdLoginButton(shown(screen)!!, 0))
        assertLoggedInAs(game, "8", "qq_")
        assertTrue(screen.isFinishing)
    }

    @Test
    fun weChatButtonSaysNotInstalledAndWeChatsAnswerLogsIn() {
        val game = game(mapOf("identity" to "off"))
        val screen = selectLogin(game)
        click(thirdLoginButton(shown(screen.get())!!, 1))
        // Without a WeChat client the button only toasts that WeChat is not installed, and the
        // test then plays WeChat's part.
        assertEquals("未安装微信客户端", toast())
        // WeChat answers its callback activity, which hands the code to the login screen
        val wx = Robolectric.buildActivity(WXLoginActivity::class.java, Intent()).setup().get()
        wx.onResp(SendAuth.Resp().apply { errCode = 0; code = "wx-auth-code" })
        assertTrue(wx.isFinishing)
        // The auth code reaches the running select-login screen as a new intent, which completes
        // the login.
        screen.newIntent(shadowOf(wx).nextStartedActivity)
        assertLoggedInAs(game, "7", "wx_")
    }

    @Test
    fun weiboButtonOpensTheWebPageWhoseRedirectLogsIn() {
        val game = game(mapOf("identity" to "off"))
        val screen = selectLogin(game).get()
        click(thirdLoginButton(shown(screen)!!, 2))
        // The web screen's start is recorded later, so the test waits for it.
        waitFor("the web page") { shadowOf(screen).peekNextStartedActivity() != null }
        val web = next(screen, ThirdLoginWebActivity::class.java)
        assertTrue(web.intent.getStringExtra("url")!!.endsWith("sdk.gamesdk.example/weibo/authorize"))
        val webView = web.view<WebView>(R.id.zhuoyue_web_view)
        // The redirect to the Weibo page with a code is intercepted; the web screen finishes with
        // a result, and the login screen receives that result and logs in.
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView,
            "http://sdk.studio.example/pages/ThirdParty/weibo.html?code=weibo_user"))
        assertTrue(web.isFinishing)
        shadowOf(screen).receiveResult(web.intent, shadowOf(web).resultCode, shadowOf(web).resultIntent)
        assertLoggedInAs(game, "1", "wb_")
    }

    @Test
    fun identityOnAsksAndVerifyingAnAdultFinishesTheLogin() {
        val game = game()
        val screen = accountLogin(game)
        // The default identity mode asks "go to real-name verification?" after the account login;
        // yes opens the ID form.
        waitFor("the real-name question") { ShadowDialog.getShownDialogs().any { it.isShowing && it.findViewById<View>(R.id.zhuoyue_btn_confirm_yes) != null } }
        val dialog = confirmDialog()
        assertEquals("是否去实名?", dialog.findViewById<TextView>(R.id.zhuoyue_tv_title_confirm).text.toString())
        click(dialog.button(R.id.zhuoyue_btn_confirm_yes))
        // An adult's ID number completes the login and shows a verification-success toast.
        verifyIdCard(screen, "110101199001011234")
        waitFor("login") { logins(game) == 1 }
        assertEquals("实名认证成功", toast())
        assertTrue(screen.isFinishing)
    }

    @Test
    fun identityForceGoesStraightToVerifyAndAnInvalidNumberGetsTheServersMessage() {
        // "force" skips the question and opens the verify form directly; a malformed number gets
        // the server's "ID number incorrect" toast, no login happens, and the form stays.
        val game = game(mapOf("identity" to "force"))
        val screen = accountLogin(game)
        waitFor("the verify screen") { shown(screen) is IdCardVerifyFragment }
        assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing && it.findViewById<View>(R.id.zhuoyue_btn_confirm_yes) != null })
        verifyIdCard(screen, "12345")
        waitFor("the server's message") { toast() == "身份证号码不正确" }
        assertEquals(0, logins(game))
        assertTrue(shown(screen) is IdCardVerifyFragment)
    }

    @Test
    fun identityOffLogsInWithoutAsking() {
        val game = game(mapOf("identity" to "off"))
        val screen = accountLogin(game)
        waitFor("login") { logins(game) == 1 }
        // With identity "off" no confirm dialog appears at all, not even one already dismissed.
        assertTrue(ShadowDialog.getShownDialogs().none { it.findViewById<View>(R.id.zhuoyue_btn_confirm_yes) != null })
        assertEquals("登录成功", toast())
        assertTrue(screen.isFinishing)
    }

    @Test
    fun aStoredUserIsLoggedInByTokenUnlessTheySwitchAccount() {
        val game = game(mapOf("identity" to "off"))
        // The first login stores the user, so the next login call shows the auto-login dialog
        // instead of the select screen.
        login(game)
        game.connector.login()
        val auto = ShadowDialog.getLatestDialog() as AutoLoginDialog
        assertEquals(Harness.NAME, auto.findViewById<TextView>(R.id.zhuoyue_auto_login_tv_account).text.toString())
        // After 3 s on the looper clock, the dialog logs in by token, which makes the second
        // login.
        later(3000)
        waitFor("token login") { logins(game) == 2 }
        assertFalse(auto.isShowing)

        game.connector.login()
        val again = ShadowDialog.getLatestDialog() as AutoLoginDialog
        assertTrue(again !== auto && again.isShowing)
        // Switching account dismisses the dialog and opens the token list; the extra 3 s, the real
        // sleep and the idle confirm that no late token login fires.
        click(again.findViewById(R.id.zhuoyue_auto_login_tv_switch))
        assertFalse(again.isShowing)
        assertTrue(shown(next(game, LoginFragmentActivity::class.java)) is TokenLoginFragment2)
        later(3000)
        Thread.sleep(500)
        Harness.idle()
        assertEquals(2, logins(game))
    }

    @Test
    fun tokenListVerifiesDeletesAndGoesBackToSelectOnCode5() {
        val game = game(mapOf("identity" to "off"))
        login(game)
        // After logout the stored user remains, so each login call opens the token list fragment.
        game.connector.logout()
        fun tokenList(): Pair<LoginFragmentActivity, View> {
            game.connector.login()
            val screen = next(game, LoginFragmentActivity::class.java)
            val list = shown(screen) as TokenLoginFragment2
            val item = list.view<RecyclerView>(R.id.zhuoyue_token_rv_login_account).findViewHolderForAdapterPosition(0)!!.itemView
            assertEquals(Harness.NAME, item.findViewById<TextView>(R.id.zhuoyue_holder_token_login_tv_account).text.toString())
            return screen to item
        }
        // verify
        var (screen, item) = tokenList()
        // Tapping the row verifies the stored token and logs in.
        click(item)
        waitFor("token login") { logins(game) == 2 }
        assertTrue(screen.isFinishing)

        // a token the server no longer knows
        game.connector.logout()
        // After the reset the server no longer knows the token, so the tap returns to select-login
        // with the session-lost toast and no new login.
        StubServer.reset()
        tokenList().let { (s, i) -> screen = s; item = i }
        click(item)
        waitFor("back to select login") { shown(screen) is SelectLoginFragment }
        assertEquals("登录已失效，请重新登录", toast())
        assertEquals(2, logins(game))

        // delete
        tokenList().let { (s, i) -> screen = s; item = i }
        // The delete icon asks for confirmation; yes empties the stored list and closes the
        // screen, and half a second later a fresh login screen opens on select-login with no user
        // set.
        click(item.findViewById(R.id.zhuoyue_holder_token_login_iv_delete))
        val dialog = confirmDialog()
        assertEquals("是否删除账号：${Harness.NAME}？", dialog.findViewById<TextView>(R.id.zhuoyue_tv_title_confirm).text.toString())
        click(dialog.button(R.id.zhuoyue_btn_confirm_yes))
        assertTrue(ZySDK.storePresenter!!.getLoginUserList().isEmpty())
        assertTrue(screen.isFinishing)
        later(500)
        assertTrue(shown(next(game, LoginFragmentActivity::class.java)) is SelectLoginFragment)
        assertNull(ZySDK.loginUser)
    }
}
