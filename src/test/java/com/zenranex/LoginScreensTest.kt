/*
 * Walks the login activity's fragments for select, account, mobile, register and password reset,
 * clicking and typing as a user would. It checks the toasts, the stored accounts and the login
 * entries TestGame records. select() logs out and starts a new login each time, passes the
 * recent-account screen when it shows, and checks the agreement box. open() then presses one
 * button on the select screen, and register() fills the register form with the SMS code StubServer
 * last recorded. Most tests set identity to "off" so that login ends without the real-name
 * question.
 */
package com.zenranex

import android.support.v4.app.Fragment
import android.text.InputType
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import com.zenranex.Harness.button
import com.zenranex.Harness.click
import com.zenranex.Harness.game
import com.zenranex.Harness.next
import com.zenranex.Harness.rows
import com.zenranex.Harness.shown
import com.zenranex.Harness.toast
import com.zenranex.Harness.type
import com.zenranex.Harness.view
import com.zenranex.Harness.waitFor
import com.zenranex.stub.StubServer
import com.zenranex.zhuoyue.R
import com.zenranex.zhuoyue.ZySDK
import com.zenranex.zhuoyue.model.getRecentLoginName
import com.zenranex.zhuoyue.view.activity.AgreementWebActivity
import com.zenranex.zhuoyue.view.activity.LoginFragmentActivity
import com.zenranex.zhuoyue.view.fragment.AccountLoginFragment
import com.zenranex.zhuoyue.view.fragment.MobileLoginFragment
import com.zenranex.zhuoyue.view.fragment.ResetPwdFragment
import com.zenranex.zhuoyue.view.fragment.SelectLoginFragment
import com.zenranex.zhuoyue.view.fragment.ServicePhoneFragment
import com.zenranex.zhuoyue.view.fragment.VerifyIsBindFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginScreensTest {
    private val mobile = "13800001234"
    /**
     * Init setting that the tests use so login ends without the real-name question and they can
     * wait for the login entry directly.
     */
    private val noIdentity = mapOf("identity" to "off")

    private fun logins(game: TestGame) = game.events.count { it.startsWith("login:") }

    /**
     * Waits until the login count rises above the count seen before, so repeated logins in one
     * test can be told apart.
     */
    private fun loggedIn(game: TestGame, before: Int) = waitFor("login") { logins(game) > before }

    private fun text(v: View) = (v as TextView).text.toString()

    /** game.login() once more: past the recent-account list to the select screen, agreement box checked. */
    private fun select(game: TestGame): LoginFragmentActivity {
        // Logging out clears the user and the auto-login flag, so login() shows the screens again.
        game.connector.logout()
        game.connector.login()
        val screen = next(game, LoginFragmentActivity::class.java)
        // ?.let clicks the new-login link only when the current screen has one.
        shown(screen)!!.view!!.findViewById<View>(R.id.zhuoyue_token_tv_new_login)?.let { click(it) }
        val box = shown(screen)!!.view<CheckBox>(R.id.zhuoyue_select_login_cb_agreement)
        if (!box.isChecked) click(box)
        return screen
    }

    private fun open(game: TestGame, button: Int): Fragment {
        val screen = select(game)
        click(shown(screen)!!.view(button))
        return shown(screen)!!
    }

    private fun register(game: TestGame, code: String? = null): Fragment {
        val f = open(game, R.id.zhuoyue_select_login_btn_register)
        type(f.view(R.id.zhuoyue_register_et_mobile), mobile)
        click(f.view(R.id.zhuoyue_register_btn_code_send))
        waitFor("the code") { toast() == "发送成功" }
        // A null code means the correct one: the last SMS that StubServer recorded for this
        // number.
        type(f.view(R.id.zhuoyue_register_et_code), code ?: StubServer.lastSms(mobile)!!)
        type(f.view(R.id.zhuoyue_register_et_password), "abc12345")
        click(f.view(R.id.zhuoyue_register_btn_register))
        return f
    }

    /**
     * Reads the mipmap resource that the row's icon was created from, so third-party rows can be
     * compared by resource id.
     */
    private fun icon(row: View) = shadowOf((row.findViewById<ImageView>(R.id.zhuoyue_iv_holder_third_login)).drawable).createdFromResId

    @Test
    fun selectLoginNeedsTheAgreementKeepsItOpensItsPagesAndLetsAGuestIn() {
        val game = game()
        game.connector.login()
        val screen = next(game, LoginFragmentActivity::class.java)
        val f = shown(screen)!!
        val box = f.view<CheckBox>(R.id.zhuoyue_select_login_cb_agreement)
        assertFalse(box.isChecked)
        val third = rows(f.view(R.id.zhuoyue_select_login_rv_third_login))
        // With default settings the third-party rows appear in this order: QQ, WeChat, Weibo.
        assertEquals(listOf(R.mipmap.zhuoyue_icon_qq_login, R.mipmap.zhuoyue_icon_wx_login, R.mipmap.zhuoyue_icon_weibo_login), third.map { icon(it) })
        val toasts = ShadowToast.shownToastCount()
        // Each of the three buttons is pressed while the box is unchecked; together with the row
        // click below, that makes the four toasts counted next.
        for (id in listOf(R.id.zhuoyue_select_login_btn_login, R.id.zhuoyue_select_login_btn_register, R.id.zhuoyue_select_login_btn_quick_login)) {
            click(f.view(id))
        }
        click(third[1])
        assertEquals(toasts + 4, ShadowToast.shownToastCount())
        assertEquals("请先阅读并同意用户协议和隐私政策", toast())
        // Refused presses leave the select fragment in place.
        assertTrue(shown(screen) is SelectLoginFragment)

        click(box)
        val agreement = f.view<TextView>(R.id.zhuoyue_select_login_tv_agreement)
        // Maps each clickable span of the agreement text to the words it covers, so each link can
        // be reached by its title.
        val spans = (agreement.text as Spanned).let { s -> s.getSpans(0, s.length, ClickableSpan::class.java).associateBy { s.subSequence(s.getSpanStart(it), s.getSpanEnd(it)).toString() } }
        for ((title, page) in listOf("用户协议" to "userAgreement", "隐私政策" to "private")) {
            spans.getValue(title).onClick(agreement)
            val web = next(screen, AgreementWebActivity::class.java)
            assertEquals(title, text(web.view(R.id.zhuoyue_tv_title)))
            // Each link opens AgreementWebActivity showing the link's title and a URL that
            // contains the page name.
            assertTrue(shadowOf(web.view<WebView>(R.id.zhuoyue_web_view)).lastLoadedUrl.contains(page))
        }

        screen.finish()
        game.connector.login()
        // Turned, the screen shows the one fragment it restores
        val turned = Robolectric.buildActivity(LoginFragmentActivity::class.java, shadowOf(game).nextStartedActivity).setup().recreate().get()
        assertEquals(1, turned.supportFragmentManager.fragments.size)
        val again = shown(turned)!!
        assertTrue(again.view<CheckBox>(R.id.zhuoyue_select_login_cb_agreement).isChecked)
        val quick = again.view<View>(R.id.zhuoyue_select_login_btn_quick_login)
        assertEquals(View.VISIBLE, quick.visibility)
        click(quick)
        waitFor("the real-name question") { Harness.question() != null }
        click(Harness.dialog()!!.button(R.id.zhuoyue_btn_confirm_no))
        loggedIn(game, 0)
        // Quick login signs in a guest, and that user's usertype is "1".
        assertEquals("1", ZySDK.loginUser!!.usertype)
    }

    @Test
    fun guestModeOffAndDisableLoginTrimTheButtons() {
        // guestMode "off" hides quick login, and disableLogin drops the named third-party rows,
        // which leaves only WeChat here.
        var f = shown(select(game(mapOf("guestMode" to "off", "disableLogin" to listOf("qq", "weibo")))))!!
        assertEquals(View.GONE, f.view<View>(R.id.zhuoyue_select_login_btn_quick_login).visibility)
        assertEquals(listOf(R.mipmap.zhuoyue_icon_wx_login), rows(f.view(R.id.zhuoyue_select_login_rv_third_login)).map { icon(it) })

        // Disabling all three hides the third-party label and the list.
        f = shown(select(game(mapOf("disableLogin" to listOf("qq", "weixin", "weibo")))))!!
        assertEquals(View.GONE, f.view<View>(R.id.zhuoyue_select_login_tv_third_login).visibility)
        assertEquals(View.GONE, f.view<View>(R.id.zhuoyue_select_login_rv_third_login).visibility)
    }

    @Test
    fun accountLoginChecksTheFieldsAndShowsTheServersRefusal() {
        val f = open(game(), R.id.zhuoyue_select_login_btn_login)
        click(f.view(R.id.zhuoyue_account_cb_show_password))
        // The show-password box switches the field to visible-password text.
        assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
            f.view<TextView>(R.id.zhuoyue_account_et_login_password).inputType)
        // The cases are empty fields, a name with a space, passwords of 5 and 17 characters
        // outside the 6 to 16 range, and a wrong password that StubServer refuses. Each case must
        // show its own toast.
        for ((name, password, message) in listOf(
                Triple("", "", "请输入账号和密码"),
                Triple("zy tester", Harness.PASSWORD, "账号只能包含字母、数字、下划线、点和@"),
                Triple(Harness.NAME, "12345", "密码长度为6-16位"),
                Triple(Harness.NAME, "12345678901234567", "密码长度为6-16位"),
                Triple(Harness.NAME, "654321", "账号或密码错误"))) {
            // Resets the toasts so that an earlier identical message cannot satisfy the wait.
            ShadowToast.reset()
            type(f.view(R.id.zhuoyue_account_et_login_account), name)
            type(f.view(R.id.zhuoyue_account_et_login_password), password)
            click(f.view(R.id.zhuoyue_account_btn_login))
            waitFor(message) { toast() == message }
            Thread.sleep(1000)
        }
        assertEquals(null, ZySDK.loginUser)
    }

    @Test
    fun accountLoginTellsMobileEmailAndNameApartRemembersThemAndDeletes() {
        val game = game(noIdentity)
        // Registration creates the mobile account with password abc12345, which is the first case
        // below.
        register(game)
        loggedIn(game, 0)
        // The account screen is expected to prefill the last account and password used, so each
        // open checks the previous pair; the pair is empty on the first open.
        var last = listOf("", "")
        for ((name, password, loginType) in listOf(
                Triple(mobile, "abc12345", "20"),
                Triple("zytester@example.com", Harness.PASSWORD, "2"),
                Triple(Harness.NAME, Harness.PASSWORD, "21"))) {
            val f = open(game, R.id.zhuoyue_select_login_btn_login)
            val fields = listOf(R.id.zhuoyue_account_et_login_account, R.id.zhuoyue_account_et_login_password).map { f.view<TextView>(it) }
            assertEquals(last, fields.map { text(it) })
            type(fields[0], name)
            type(fields[1], password)
            val before = logins(game)
            click(f.view(R.id.zhuoyue_account_btn_login))
            loggedIn(game, before)
            val stored = ZySDK.storePresenter!!.getLoginUserList()[0]
            // The newest stored account comes first. Its login type differs by input: 20 for the
            // mobile number, 2 for the email and 21 for the name.
            assertEquals(listOf(name, loginType), listOf(stored.getRecentLoginName(), stored.loginType))
            last = listOf(name, password)
        }

        val f = open(game, R.id.zhuoyue_select_login_btn_login)
        click(f.view(R.id.zhuoyue_iv_recent_login))
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        val list = rows(popup.contentView.findViewById(R.id.zhuoyue_rv_recent_login))
        // The recent list shows the most recent account first, so the name is followed by the
        // email and then the mobile number.
        assertEquals(listOf(Harness.NAME, "zytester@example.com", mobile), list.map { text(it.findViewById(R.id.zhuoyue_holder_recent_login_tv_account)) })
        click(list[0].findViewById(R.id.zhuoyue_holder_recent_login_iv_delete))
        // Deleting asks for confirmation, and answering yes removes the name account, leaving the
        // email (2) and then the mobile (20).
        click(Harness.dialog()!!.button(R.id.zhuoyue_btn_confirm_yes))
        assertEquals(listOf("2", "20"), ZySDK.storePresenter!!.getLoginUserList().map { it.loginType })
        // After the deletion the account field holds the next recent account.
        assertEquals("zytester@example.com", text(f.view(R.id.zhuoyue_account_et_login_account)))
    }

    @Test
    fun registerTakesTheSmsCodeAndLogsIn() {
        val game = game(noIdentity)
        val f = register(game, "000000")
        // The wrong code 000000 is refused with a toast and the form stays filled, so only the
        // code is typed again.
        waitFor("the refusal") { toast() == "验证码错误" }
        type(f.view(R.id.zhuoyue_register_et_code), StubServer.lastSms(mobile)!!)
        Thread.sleep(1000)
        click(f.view(R.id.zhuoyue_register_btn_register))
        loggedIn(game, 0)
        assertEquals(mobile, ZySDK.loginUser!!.mobile)
    }

    @Test
    fun mobileLoginWithAnSmsCode() {
        val game = game(noIdentity)
        val account = open(game, R.id.zhuoyue_select_login_btn_login)
        // The go-mobile link replaces the account fragment inside the same activity.
        click(account.view(R.id.zhuoyue_account_tv_go_mobile))
        val f = shown(account.activity!!)!!
        assertTrue(f is MobileLoginFragment)
        type(f.view(R.id.zhuoyue_mobile_et_mobile), mobile)
        click(f.view(R.id.zhuoyue_mobile_btn_code_send))
        waitFor("the code") { toast() == "获取验证码：发送成功" }
        type(f.view(R.id.zhuoyue_mobile_et_code), StubServer.lastSms(mobile)!!)
        click(f.view(R.id.zhuoyue_mobile_btn_login))
        loggedIn(game, 0)
        // An SMS login records the mobile number on the user with login type 20.
        assertEquals(listOf(mobile, "20"), ZySDK.loginUser!!.let { listOf(it.mobile, it.loginType) })
    }

    @Test
    fun findPasswordResetsByTheBoundMobileOrShowsTheServicePhone() {
        val game = game(noIdentity)
        register(game)
        loggedIn(game, 0)
        val account = open(game, R.id.zhuoyue_select_login_btn_login)
        assertTrue(account is AccountLoginFragment)
        val screen = account.activity!!
        click(account.view(R.id.zhuoyue_account_tv_find_password))
        var f = shown(screen)!!
        assertTrue(f is VerifyIsBindFragment)

        val link = f.view<TextView>(R.id.zhuoyue_verify_isbind_tv_find)
        (link.text as Spanned).getSpans(0, link.text.length, ClickableSpan::class.java).single().onClick(link)
        val service = shown(screen)!!
        assertTrue(service is ServicePhoneFragment)
        assertEquals("其他方式", text(service.view(R.id.zhuoyue_tv_title)))
        assertTrue(text(service.view(R.id.zhuoyue_service_phone_tv_phone)).startsWith("客服电话"))
        click(service.view(R.id.zhuoyue_iv_back))
        // Back returns to the bind-check fragment, which is looked up again.
        f = shown(screen)!!

        // Entering a name instead of a mobile number gets the not-bound toast.
        type(f.view(R.id.zhuoyue_verify_isbind_et_mobile), Harness.NAME)
        click(f.view(R.id.zhuoyue_verify_isbind_btn_verify))
        waitFor("not bound") { toast() == "该手机号未绑定账号" }
        Thread.sleep(1000)
        type(f.view(R.id.zhuoyue_verify_isbind_et_mobile), mobile)
        click(f.view(R.id.zhuoyue_verify_isbind_btn_verify))
        // A bound number moves to the reset screen, which sends a code on its own, so the test
        // waits for both at once.
        waitFor("the reset screen and its code") { shown(screen) is ResetPwdFragment && toast() == "获取验证码：发送成功" }
        val reset = shown(screen)!!
        type(reset.view(R.id.zhuoyue_resetpass_et_code), StubServer.lastSms(mobile)!!)
        type(reset.view(R.id.zhuoyue_resetpass_et_new_password), "newpw888")
        click(reset.view(R.id.zhuoyue_resetpass_btn_reset))
        // Resetting the password logs the user in; the count starts at 1 because register()
        // already logged in once.
        loggedIn(game, 1)
        assertEquals(mobile, ZySDK.loginUser!!.mobile)
    }
}
