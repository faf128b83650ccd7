/*
 * Wraps a click listener so taps within one second of the last forwarded tap are dropped, timed
 * from when its handler returns.
 */
package com.zenranex.zhuoyue.model

import android.view.View

internal class ClickProxy(private val origin: View.OnClickListener): View.OnClickListener {

    private var lastClick = 0L
    private val timeMs = 1000L

    override fun onClick(v: View?) {
        val current = System.currentTimeMillis()
        if (current - lastClick >= timeMs) {
            origin.onClick(v)
            lastClick = System.currentTimeMillis()
        }
    }
}
