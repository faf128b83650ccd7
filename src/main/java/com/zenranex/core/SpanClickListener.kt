/*
 * Callback used by spannableString; onClick receives the exact text of the span that was tapped.
 */
package com.zenranex.core

interface SpanClickListener {
    fun onClick(text: String)
}
