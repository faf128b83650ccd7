/*
 * Callback pair for a dialog's cancel and confirm actions.
 */
package com.zenranex.zhuoyue.view

interface OnConfirmListener {

    fun dialogCancel()

    fun dialogConfirm()

}
