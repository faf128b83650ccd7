/*
 * A plain Activity that is both the host and the listener of the connector, so the connector
 * reports back to the same object whose lifecycle it follows. Each override calls super before the
 * connector, which keeps the platform's own work ahead of the connector's. The listener methods
 * only print, except onInitSuccess, which moves the flow on to login.
 */
package com.zenranex.example

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.zenranex.connector.ZenranexConnector
import com.zenranex.connector.base.ConnectorListener

/**
 * A short example game: it creates the connector, forwards its lifecycle, calls onCreate, init and,
 * once init succeeds, login, and prints what its ConnectorListener receives.
 */
class ExampleGameActivity : Activity(), ConnectorListener {
    /**
     * Assigned only in onCreate; any forwarding override reached before that would throw
     * UninitializedPropertyAccessException.
     */
    lateinit var connector: ZenranexConnector

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The activity fills both constructor arguments, once as an Activity and once as a
        // ConnectorListener.
        connector = ZenranexConnector(this, this)
        // The saved state reaches the connector before init, so init runs after the connector has
        // seen it.
        connector.onCreate(savedInstanceState)
        connector.init()
    }

    override fun onStart() { super.onStart(); connector.onStart() }
    override fun onRestart() { super.onRestart(); connector.onRestart() }
    override fun onResume() { super.onResume(); connector.onResume() }
    override fun onPause() { super.onPause(); connector.onPause() }
    override fun onStop() { super.onStop(); connector.onStop() }
    override fun onDestroy() { super.onDestroy(); connector.onDestroy() }
    override fun onNewIntent(intent: Intent?) { super.onNewIntent(intent); connector.onNewIntent(intent) }
    override fun onSaveInstanceState(outState: Bundle) { super.onSaveInstanceState(outState); connector.onSaveInstanceState(outState) }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        connector.onActivityResult(requestCode, resultCode, data)
    }

    override fun onInitSuccess(channel: String) {
        println("game: onInitSuccess(channel=$channel)")
        // Login is requested only after init reports success, so a failed or unanswered init never
        // leads to a login call from here.
        connector.login()
    }

    override fun onLoginSuccess(channel: String, userId: String, session: String, ext: Map<String, String>?) =
        println("game: onLoginSuccess(channel=$channel, userId=$userId, session=$session)")

    override fun onLoginFailed(channel: String, ext: Map<String, String>?) = println("game: onLoginFailed(channel=$channel)")

    override fun onSwitchAccountSuccess(channel: String, userId: String, session: String, ext: Map<String, String>?) =
        println("game: onSwitchAccountSuccess(channel=$channel, userId=$userId)")

    override fun onLogoutSuccess() = println("game: onLogoutSuccess()")

    override fun onPaySuccess(order: String) = println("game: onPaySuccess(order=$order)")

    override fun onPayFailed(order: String) = println("game: onPayFailed(order=$order)")

    override fun onExtendParam(param: String) = println("game: onExtendParam($param)")
}
