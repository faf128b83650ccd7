/*
 * Provides the scaffolding the tests share: TestGame acts as the game activity that owns a
 * connector and records each listener callback as a string. Harness drives that activity through
 * Robolectric. Harness.game() prepares a test by waiting until earlier HTTP calls have finished,
 * resetting StubServer and the ZySDK statics, and then building a TestGame and waiting for init.
 * The other helpers click, type, find the shown login fragment and build started activities, and
 * they idle the main looper so posted work runs. Tests call game() first and then login() or the
 * screen helpers.
 */
package com.zenranex

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.os.Looper
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.zenranex.connector.ZenranexConnector
import com.zenranex.connector.base.ConnectorListener
import com.zenranex.core.http.BaseHttpClient
import com.zenranex.stub.StubServer
import com.zenranex.zhuoyue.R
import com.zenranex.zhuoyue.ZySDK
import com.zenranex.zhuoyue.view.activity.LoginFragmentActivity
import com.zenranex.zhuoyue.view.activity.PersonalCenterActivity
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** A game as the tests drive it: it creates the connector, forwards its lifecycle and records what its listener gets. */
class TestGame : Activity(), ConnectorListener {
    /**
     * Each callback appends one entry such as "init:301" or "pay:" plus the order. Tests match on
     * these prefixes and formats, so changing them breaks the assertions.
     */
    val events = mutableListOf<String>()
    lateinit var connector: ZenranexConnector

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The connector takes this activity as both its context and its listener, and it is built
        // in onCreate so it exists before any test calls init().
        connector = ZenranexConnector(this, this)
        connector.onCreate(savedInstanceState)
    }

    override fun onResume() { super.onResume(); connector.onResume() }
    override fun onPause() { super.onPause(); connector.onPause() }
    override fun onInitSuccess(channel: String) { events += "init:$channel" }
    override fun onLoginSuccess(channel: String, userId: String, session: String, ext: Map<String, String>?) {
        events += "login:$channel:$userId:$session"
    }
    override fun onLoginFailed(channel: String, ext: Map<String, String>?) { events += "loginFailed" }
    override fun onSwitchAccountSuccess(channel: String, userId: String, session: String, ext: Map<String, String>?) {
        events += "switch:$userId"
    }
    override fun onLogoutSuccess() { events += "logout" }
    override fun onPaySuccess(order: String) { events += "pay:$order" }
    override fun onPayFailed(order: String) { events += "payFailed:$order" }
    override fun onExtendParam(param: String) { events += "ext:$param" }
}

object Harness {
    const val NAME = "zytester"
    const val PASSWORD = "123456"

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Idles the main looper until [done] holds, while the stand-in answers on its own threads. */
    fun waitFor(what: String, done: () -> Boolean) {
        // Allows fifteen seconds: every 20 ms it idles the main looper and checks done(), while
        // StubServer answers on its own threads.
        val deadline = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < deadline) {
            idle()
            if (done()) return
            Thread.sleep(20)
        }
        // The failure message includes the latest toast, so a timeout also shows any message the
        // screens displayed.
        fail("timed out waiting for $what (last toast: ${toast()})")
    }

    /** A fresh stand-in and a game whose init has succeeded; [settings] changes the stand-in's init settings first. */
    fun game(settings: Map<String, Any> = emptyMap()): TestGame {
        StubServer.start()
        // Answers to the last test's requests must not land in this one
        val client = BaseHttpClient::class.java.getDeclaredField("client").apply { isAccessible = true }.get(null) as OkHttpClient
        // Reads OkHttp's running-call count on the shared client that reflection took from
        // BaseHttpClient's static field; zero means no answer is still in flight.
        waitFor("the last test's requests") { client.dispatcher().runningCallsCount() == 0 }
        StubServer.reset()
        val init = StubServer.data().getAsJsonObject("init").getAsJsonObject("settings")
        // Gson turns each value into JSON, so lists and strings from a test become JSON arrays and
        // strings in the init settings.
        settings.forEach { (k, v) -> init.add(k, com.google.gson.Gson().toJsonTree(v)) }
        // As at a fresh start of the game's process
        fun field(name: String) = ZySDK::class.java.getDeclaredField(name).apply { isAccessible = true }
        field("showFloatBar").setBoolean(ZySDK, false)
        (field("loopThread").get(ZySDK) as Thread?)?.interrupt()
        field("loopThread").set(ZySDK, null)
        field("isLoop").setBoolean(ZySDK, true)
        ZySDK.antiAddiction = null
        ZySDK.coinRate = null
        ZySDK.loginUser = null
        PersonalCenterActivity.bindInfo = null
        val game = Robolectric.buildActivity(TestGame::class.java).setup().get()
        game.connector.init()
        // Init counts as done only when the listener has reported it and ZySDK holds the
        // anti-addiction settings, because tests rely on both.
        waitFor("init") { "init:301" in game.events && ZySDK.antiAddiction != null }
        return game
    }

    /** Builds the activity that [from] started last, which must be of [type]. */
    fun <T : Activity> next(from: Activity, type: Class<T>): T {
        // Robolectric's nextStartedActivity removes the intent it returns, so each started
        // activity can be taken only once.
        val intent = shadowOf(from).nextStartedActivity
        assertNotNull("nothing started from ${from.javaClass.simpleName}", intent)
        assertEquals(type.name, intent.component!!.className)
        // Building the activity from the started intent gives it the same extras it was started
        // with.
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    fun shown(activity: FragmentActivity): Fragment? {
        // Idles first so that pending fragment transactions commit before the container is read.
        idle()
        return activity.supportFragmentManager.findFragmentById(R.id.zhuoyue_login_cl_fragment_container)
    }

    /** A list's rows as laid out on a tall screen. */
    fun rows(rv: RecyclerView): List<View> {
        // Exact 1080 by 5000 specs make the RecyclerView lay out rows; only rows that were laid
        // out become children and are returned.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 5000)
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    fun <T : View> Activity.view(id: Int): T = findViewById(id)
    /**
     * Throws if the fragment has no view yet.
     */
    fun <T : View> Fragment.view(id: Int): T = view!!.findViewById(id)
    fun Dialog.button(id: Int): View = findViewById(id)

    fun click(view: View) {
        view.performClick()
        // Idling after the click runs what the click posted to the main looper.
        idle()
    }

    /**
     * Casts to TextView, so the helper serves the EditText fields as well.
     */
    fun type(view: View, text: String) = (view as TextView).setText(text)

    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    fun dialog(): Dialog? = ShadowDialog.getLatestDialog()

    /** The real-name question, once it shows: the progress dialog comes first, and has no "no" button. */
    fun question(): Dialog? = dialog()?.takeIf { it.isShowing && it.findViewById<View>(R.id.zhuoyue_btn_confirm_no) != null }

    /** game.login() through the select-login and account-login screens with the stand-in's seed account. */
    fun login(game: TestGame, name: String = NAME, password: String = PASSWORD): LoginFragmentActivity {
        game.connector.login()
        val screen = next(game, LoginFragmentActivity::class.java)
        val select = shown(screen)!!
        click(select.view(R.id.zhuoyue_select_login_cb_agreement))
        click(select.view(R.id.zhuoyue_select_login_btn_login))
        val account = shown(screen)!!
        type(account.view(R.id.zhuoyue_account_et_login_account), name)
        type(account.view(R.id.zhuoyue_account_et_login_password), password)
        click(account.view(R.id.zhuoyue_account_btn_login))
        // Login either stops at the real-name question or finishes at once, depending on the init
        // settings; either outcome ends the wait.
        waitFor("the real-name question or login") { question() != null || game.events.any { it.startsWith("login:") } }
        // When the question came up, answering no lets the login go on without verification.
        if (game.events.none { it.startsWith("login:") }) {
            click(dialog()!!.button(R.id.zhuoyue_btn_confirm_no))
            waitFor("login") { game.events.any { it.startsWith("login:") } }
        }
        return screen
    }
}
