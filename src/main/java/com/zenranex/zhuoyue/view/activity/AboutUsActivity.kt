/*
 * Shows a static screen whose version label is filled from the "zhuoyue_sdk_version" manifest
 * meta-data entry.
 */
package com.zenranex.zhuoyue.view.activity

import android.os.Bundle
import android.widget.TextView

import com.zenranex.core.utils.getMetaData
import com.zenranex.zhuoyue.R

class AboutUsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // The layout must be set before super.onCreate, because BaseActivity.onCreate looks up the
        // back and title views in it.
        setContentView(R.layout.zhuoyue_activity_about_us)
        super.onCreate(savedInstanceState)
        val tvVersion = findViewById<TextView>(R.id.zhuoyue_about_tv_version)
        val version = getMetaData(this, "zhuoyue_sdk_version")
        val versionShow = String.format(resources.getString(R.string.zhuoyue_version), version)
        tvVersion.text = versionShow
    }

}
