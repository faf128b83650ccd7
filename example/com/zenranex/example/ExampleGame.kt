/*
 * Starts StubServer, launches ExampleGameActivity through Robolectric, then polls until that
 * activity starts another one. The started intent is then built into a real activity, and its
 * fragment container is inspected, so the printout names both the screen class and the fragment it
 * shows.
 */
package com.zenranex.example

import android.app.Activity
import android.os.Looper
import android.support.v4.app.FragmentActivity
import com.zenranex.stub.StubServer
import com.zenranex.zhuoyue.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Runs the example game under Robolectric against the stand-in servers, and prints the login
 * screen that the connector opens. Started by the README's example command.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleGame {
    @Test
    fun run() {
        StubServer.start()
        val game = Robolectric.buildActivity(ExampleGameActivity::class.java).setup().get()
        // Twenty seconds from now; with a 50 ms sleep per round, that allows about 400 rounds
        // before giving up.
        val deadline = System.currentTimeMillis() + 20_000
        var started = shadowOf(game).nextStartedActivity
        while (started == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            // Idling the main looper runs work that other threads have posted to it; without this,
            // replies handed to the main thread would wait forever and no screen would start.
            shadowOf(Looper.getMainLooper()).idle()
            started = shadowOf(game).nextStartedActivity
        }
        if (started == null) {
            println("game: no login screen opened")
            return
        }
        // The started intent is reused, so the screen gets the same extras; the cast below fails
        // if the screen is not a FragmentActivity.
        val screen = Robolectric.buildActivity(Class.forName(started.component!!.className).asSubclass(Activity::class.java), started).setup().get()
        val fragment = (screen as FragmentActivity).supportFragmentManager
            .findFragmentById(R.id.zhuoyue_login_cl_fragment_container)
        println("game: login screen opened: ${screen.javaClass.simpleName} showing ${fragment?.javaClass?.simpleName}")
    }
}
