/*
 * Toggles an EditText between showing and masking its password when a linked check box or switch
 * changes state.
 */
package com.zenranex.zhuoyue.view.widget

import android.text.InputType
import android.text.Selection
import android.widget.CompoundButton
import android.widget.EditText

/*
* 可见不可见点击事件
* */
class EtShowCheckedListener(private val editText: EditText) : CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        if (isChecked) {
            // Checked shows the characters, unchecked masks them; both keep the text input class.
            editText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
        } else {
            editText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }

        // Puts the cursor back at the end of the text after the input type changes.
        Selection.setSelection(editText.text, editText.text.length)
    }

}
