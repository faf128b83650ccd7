/*
 * Drives the connector end to end under Robolectric against StubServer. Each test checks what the
 * game's listener recorded in TestGame.events for init, login, pay, logout and exit, and for the
 * remain checks that run for minors. Every test starts from Harness.game(), which resets
 * StubServer and the ZySDK statics and waits for init, so no test relies on one that ran before
 * it. Answers that arrive later are awaited with Harness.waitFor, which idles the main looper in a
 * polling loop. Reflection reads ZySDK's private loopThread to tell whether remain checks are
 * running.
 */
package com.zenranex

import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import com.zenranex.Harness.button
import com.zenranex.Harness.click
import com.zenranex.Harness.game
import com.zenranex.Harness.login
import com.zenranex.Harness.waitFor
import com.zenranex.stub.StubServer
import com.zenranex.zhuoyue.R
import com.zenranex.zhuoyue.ZySDK
import com.zenranex.zhuoyue.view.dialog.PayDialog
import com.zenranex.zhuoyue.view.activity.LoginFragmentActivity
import com.zenranex.zhuoyue.view.fragment.IdCardVerifyFragment
import com.zenranex.Harness.idle
import com.zenranex.Harness.view
import com.zenranex.core.utils.getMetaData
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ConnectorTest {
    /**
     * Reads ZySDK's private loopThread field by reflection; these tests take a non-null value to
     * mean the remain checks have started, and null to mean none are running.
     */
    private fun loopThread() = ZySDK::class.java.getDeclaredField("loopThread").apply { isAccessible = true }.get(ZySDK)

    /**
     * Picks the last PayDialog that Robolectric recorded as shown; last() throws when there is
     * none, so callers wait for the dialog first.
     */
    private fun payDialog() = ShadowDialog.getShownDialogs().filterIsInstance<PayDialog>().last()

    @Test
    fun initReportsTheChannelAndLoginEndsWithTheConnectorsIds() {
        val game = game()
        assertEquals(listOf("init:301"), game.events)
        login(game)
        // Splits the "login:channel:userId:session" entry written by TestGame.onLoginSuccess and
        // drops the "login" part.
        val (_, channel, userId, session) = game.events.last().split(":")
        assertEquals("301", channel)
        assertEquals(ZySDK.loginUser!!.accountid, userId)
        // The session given to the game must be non-empty and must differ from the SDK user's
        // token, so the connector hands over a session of its own rather than that token.
        assertTrue(session.isNotEmpty() && session != ZySDK.loginUser!!.token)
        // A channel login that the connector's check refuses
        ZySDK.zySDKListener!!.loginSuccess(userId, "no-such-token")
        // The refusal reaches the game only after the connector's check has answered, so it is
        // awaited rather than read at once.
        waitFor("login failed") { game.events.last() == "loginFailed" }
    }

    @Test
    fun payBuysWithCoinsAndHandsBackTheConnectorsOrder() {
        val game = game()
        // Gives the harness account 1000 coins on StubServer before login, so product 1001 can be
        // paid for with coins.
        StubServer.setCoins(Harness.NAME, 1000)
        login(game)
        game.connector.pay(mapOf("product_id" to "1001"))
        waitFor("the pay dialog with the product") { ShadowDialog.getShownDialogs().any { it is PayDialog && it.isShowing } }
        val dialog = payDialog()
        // The product text fills in after the dialog shows, so the test waits for it.
        waitFor("the product") { dialog.findViewById<TextView>(R.id.zhuoyue_pay_tv_product).text.isNotEmpty() }
        assertEquals("确认购买", dialog.findViewById<TextView>(R.id.zhuoyue_pay_btn_buy).text.toString())
        click(dialog.button(R.id.zhuoyue_pay_btn_buy))
        waitFor("pay success") { game.events.last().startsWith("pay:") }
        // A bare "pay:" would mean an empty order, so the entry must be longer than the prefix.
        assertTrue(game.events.last().length > "pay:".length)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun closingThePayDialogFailsThePayment() {
        val game = game()
        login(game)
        game.connector.pay(mapOf("product_id" to "1001"))
        waitFor("the pay dialog") { ShadowDialog.getShownDialogs().any { it is PayDialog } }
        click(payDialog().button(R.id.zhuoyue_pay_iv_close))
        // No wait is needed here: click() idles the main looper, and the closed dialog has
        // reported payFailed with an empty order by the time the next line runs.
        assertEquals("payFailed:", game.events.last())
    }

    @Test
    fun anUnknownProductFailsThePaymentAtTheConnector() {
        val game = game()
        login(game)
        // The test expects StubServer to fail product 9999, and that failure reports an empty
        // order.
        game.connector.pay(mapOf("product_id" to "9999"))
        waitFor("pay failed") { game.events.last() == "payFailed:" }
    }

    @Test
    fun logoutForgetsTheUserAndTellsTheGame() {
        val game = game()
        login(game)
        game.connector.logout()
        assertEquals("logout", game.events.last())
        assertEquals(null, ZySDK.loginUser)
        // Logout also clears the stored auto-login flag.
        assertFalse(ZySDK.storePresenter!!.getAutoLogin())
    }

    @Test
    fun exitAsksFirst() {
        val game = game()
        game.connector.exit()
        // The latest dialog Robolectric saw must already be the exit question when exit() returns.
        val dialog = Harness.dialog()!!
        assertTrue(dialog.isShowing)
        click(dialog.button(R.id.zhuoyue_btn_confirm_no))
        assertFalse(dialog.isShowing)
    }

    @Test
    fun isFunctionSupportedLooksAtTheConnectorsOwnMethods() {
        val game = game()
        assertTrue(game.connector.isFunctionSupported("pay"))
        assertFalse(game.connector.isFunctionSupported("customService"))
        assertFalse(game.connector.isFunctionSupported("nothing"))
    }

    @Test
    fun aMinorsResumeReportsAndAnEmptyRemainStopsPlay() {
        // With identity set to "force", each login in this test goes through the real-name screen
        // that minor() fills in.
        val game = game(mapOf("identity" to "force"))
        /** Logs in through [button] on the select screen, verified as a minor with [remain] minutes left. */
        fun minor(button: Int, remain: String) {
            game.connector.login()
            val screen = Harness.next(game, LoginFragmentActivity::class.java)
            // ?.let clicks the new-login link only when the current screen has one.
            Harness.shown(screen)!!.view!!.findViewById<View>(R.id.zhuoyue_token_tv_new_login)?.let { click(it) }
            val box = Harness.shown(screen)!!.view<CheckBox>(R.id.zhuoyue_select_login_cb_agreement)
            if (!box.isChecked) click(box)
            click(Harness.shown(screen)!!.view(button))
            // This block runs only when an account field is shown, which is the account-login
            // path; quick login skips it.
            Harness.shown(screen)!!.view!!.findViewById<View>(R.id.zhuoyue_account_et_login_account)?.let {
                Harness.type(it, Harness.NAME)
                Harness.type(Harness.shown(screen)!!.view(R.id.zhuoyue_account_et_login_password), Harness.PASSWORD)
                click(Harness.shown(screen)!!.view(R.id.zhuoyue_account_btn_login))
            }
            waitFor("the real-name screen") { Harness.shown(screen) is IdCardVerifyFragment }
            val verify = Harness.shown(screen)!!
            Harness.type(verify.view(R.id.zhuoyue_idcard_verify_et_idcard_name), "张小明")
            Harness.type(verify.view(R.id.zhuoyue_idcard_verify_et_idcard_number), "11010120150101001X")
            // The remain is set on StubServer once login has given the user an account id and
            // before the verify click, so the checks after login read this value.
            StubServer.setRemain(ZySDK.loginUser!!.accountid, remain)
            click(verify.view(R.id.zhuoyue_idcard_verify_btn_verify))
            waitFor("login") { game.events.last().startsWith("login:") }
        }
        // A minor with time left logs out; the next minor's remain checks are that minor's own
        minor(R.id.zhuoyue_select_login_btn_login, "60")
        // Waits until the first minor's remain checks are running, so the logout that follows has
        // them to stop before the second minor logs in.
        waitFor("the remain checks") { loopThread() != null }
        game.connector.logout()
        minor(R.id.zhuoyue_select_login_btn_quick_login, "0")
        // The login reports the minor's resume (203); that starts the remain checks (204), and a remain of 0 stops play
        waitFor("the stop dialog") { Harness.dialog()?.isShowing == true && !ShadowDialog.getShownDialogs().any { it is PayDialog } }
        val stop = shadowOf(Harness.dialog() as android.app.AlertDialog)
        assertEquals(game.getString(R.string.zhuoyue_title_83), stop.title.toString())
        // The stop dialog cannot be cancelled, so the user cannot dismiss it and carry on playing.
        assertFalse(stop.isCancelable)
    }

    @Test
    fun resumeAndPauseOfAnUnverifiedUserStartNoRemainChecks() {
        val game = game()
        login(game)
        game.connector.onPause()
        game.connector.onResume()
        // Idling runs any work that onPause and onResume posted before loopThread is read.
        idle()
        assertEquals(null, loopThread())
    }

    @Test
    fun aWrongAppKeyFailsInitAndAMissingMetaDataKeyReadsEmpty() {
        // Sets up StubServer directly instead of through Harness.game(), so the app key can be
        // changed before init runs.
        StubServer.start()
        StubServer.reset()
        // Stores a different key for app 10001 on StubServer, so the connector's init is refused.
        StubServer.data().getAsJsonObject("apps").addProperty("10001", "another-key")
        val game = Robolectric.buildActivity(TestGame::class.java).setup().get()
        // Clears initData left by an earlier test, so the null check below reflects only this
        // init.
        ZySDK.initData = null
        game.connector.init()
        val until = System.currentTimeMillis() + 3000
        // Idles for a fixed three seconds instead of calling waitFor, because the expected outcome
        // is that no event arrives at all.
        while (System.currentTimeMillis() < until) { idle(); Thread.sleep(20) }
        assertTrue(game.events.isEmpty())
        assertEquals(null, ZySDK.initData)
        // getMetaData returns an empty string, not null, for a key absent from the metadata.
        assertEquals("", getMetaData(game, "no_such_key"))
    }
}
