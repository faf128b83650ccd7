/*
 * Tests the help-bot calls made through the connector's customService, where funName selects the
 * call and funParam carries JSON text. Finished help-bot logins are counted from the Robolectric
 * log lines that start with "HelpBot.login: onSuccess". The conversation URL is read from the
 * WebView that HelpBotActivity places in its container.
 */
package com.zenranex

import android.net.Uri
import android.webkit.WebView
import com.example.HelpBot.HelpBot
import com.example.HelpBot.HelpBotActivity
import com.example.HelpBot.core.HelpBotCallback
import com.example.HelpBot.core.HelpBotErrorCode
import com.zenranex.Harness.game
import com.zenranex.Harness.next
import com.zenranex.Harness.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class HelpBotTest {
    /**
     * Counts every logged login success so far, so tests wait for the count to reach 1 or 2.
     */
    private fun logins() = ShadowLog.getLogs().count { it.msg.startsWith("HelpBot.login: onSuccess") }

    private fun conversation(game: TestGame): Uri {
        game.connector.customService(mapOf("funName" to "showHelpBot"))
        val screen = next(game, HelpBotActivity::class.java)
        // The WebView is taken as the first child of the container, and the cast below depends on
        // that.
        val web = screen.findViewById<android.view.ViewGroup>(com.example.HelpBot.R.id.hbWebViewContainer).getChildAt(0)
        // lastLoadedUrl is the URL the activity asked the WebView to load; parsing it lets tests
        // read its host and query.
        return Uri.parse(shadowOf(web as WebView).lastLoadedUrl)
    }

    @Test
    fun initGetsATokenAndLogsInSoTheConversationOpensForTheUser() {
        val game = game()
        game.connector.customService(mapOf("funName" to "initHelpBot", "funParam" to """{"user_id":"42"}"""))
        waitFor("the HelpBot login") { logins() == 1 }
        val url = conversation(game)
        assertEquals("helpdesk.example", url.host)
        assertTrue(url.getQueryParameter("token")!!.isNotEmpty())
    }

    @Test
    fun loginAgainAndTheEventsMetaGoesWithTheConversation() {
        val game = game()
        game.connector.customService(mapOf("funName" to "initHelpBot", "funParam" to """{"user_id":"42"}"""))
        waitFor("the first login") { logins() == 1 }
        game.connector.customService(mapOf("funName" to "loginHelpBot"))
        waitFor("the second login") { logins() == 2 }
        game.connector.customService(mapOf("funName" to "eventHelpBot",
            "funParam" to """{"user_id":"42","level":"7","vip_level":"2","server_id":"s1"}"""))
        // The meta query parameter holds JSON text; channel_id is expected to be the init channel,
        // although the event parameters did not pass it.
        val meta = com.google.gson.JsonParser.parseString(conversation(game).getQueryParameter("meta")).asJsonObject
        assertEquals("7", meta["level"].asString)
        assertEquals("s1", meta["server_id"].asString)
        assertEquals("301", meta["channel_id"].asString)
    }

    @Test
    fun aTokenTheHelpdeskRefusesReachesOnFailure() {
        game().connector.customService(mapOf("funName" to "initHelpBot", "funParam" to """{"user_id":"42"}"""))
        waitFor("install") { logins() == 1 }
        var failure: HelpBotErrorCode? = null
        // Calls HelpBot.login directly with a token nobody issued, so the refusal comes from the
        // helpdesk check and not from the connector.
        HelpBot.login("a-token-nobody-issued", HashMap(), object : HelpBotCallback<Void> {
            override fun onSuccess(result: Void?) {}
            override fun onFailure(errorCode: HelpBotErrorCode, errorMessage: String) { failure = errorCode }
        })
        waitFor("the refusal") { failure != null }
        assertEquals(HelpBotErrorCode.LOGIN_FAILED, failure)
    }
}
