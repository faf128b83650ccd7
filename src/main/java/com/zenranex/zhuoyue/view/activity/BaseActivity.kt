/*
 * Base screen that wires a shared back button and title bar. Subclasses must call setContentView
 * before super.onCreate, or the view lookups return null and both stay unset.
 */
package com.zenranex.zhuoyue.view.activity

import android.app.AlertDialog
import android.os.Bundle
import android.support.v4.app.FragmentActivity
import android.widget.ImageView
import android.widget.TextView

import com.zenranex.core.utils.createProgressDialog
import com.zenranex.zhuoyue.R

open class BaseActivity : FragmentActivity() {

    private var ivBack: ImageView? = null
    protected var tvTitle: TextView? = null

    /**
     * Created on first use only, so screens that never show it never build a dialog.
     */
    protected val progressDialog: AlertDialog by lazy {
        createProgressDialog(this@BaseActivity)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing "title" extra gives an empty title.
        val title = intent.getStringExtra("title") ?: ""

        ivBack = findViewById(R.id.zhuoyue_iv_back)
        tvTitle = findViewById(R.id.zhuoyue_tv_title)
        tvTitle?.text = title

        // Back closes the screen; nothing happens when the layout lacks the button.
        ivBack?.setOnClickListener { finish() }
    }

}
