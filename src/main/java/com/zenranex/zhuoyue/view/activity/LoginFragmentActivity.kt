/*
 * Hosts the login flow's fragments in a single container and picks which one to show from the
 * "fragment" intent extra. Activity results are forwarded to the Tencent SDK. A new intent is
 * passed on to the SelectLoginFragment held through the companion soft reference.
 */
package com.zenranex.zhuoyue.view.activity

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.FragmentActivity

import com.zenranex.zhuoyue.R
import com.zenranex.zhuoyue.view.fragment.BaseFragment
import com.zenranex.zhuoyue.view.fragment.IdCardVerifyFragment
import com.zenranex.zhuoyue.view.fragment.SelectLoginFragment
import com.zenranex.zhuoyue.view.fragment.TokenLoginFragment2
import com.tencent.tauth.Tencent

import java.lang.ref.SoftReference

class LoginFragmentActivity: FragmentActivity() {

    companion object {
        /**
         * Shared by all instances; when it is null or its fragment has been collected, onNewIntent
         * forwards nothing.
         */
        var selectLoginFragmentSoft: SoftReference<SelectLoginFragment>? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.zhuoyue_activity_login)

        val fragmentCode = intent.getIntExtra("fragment", BaseFragment.SELECT_LOGIN)
        // A missing extra defaults to SELECT_LOGIN, and an unknown code falls back to a plain
        // BaseFragment; only the ID-card fragment receives a title argument.
        val fragment = when(fragmentCode) {
            BaseFragment.TOKEN_LOGIN -> TokenLoginFragment2()
            BaseFragment.ID_CARD_VERIFY -> {
                val fragment = IdCardVerifyFragment()
                val args = Bundle()
                args.putString("title", "实名认证")
                fragment.arguments = args
                fragment
            }
            BaseFragment.SELECT_LOGIN -> SelectLoginFragment()
            else -> BaseFragment()
        }

        // After a recreation the fragment manager has restored the shown fragment itself
        if (savedInstanceState != null) return
        val transaction = supportFragmentManager.beginTransaction()
        transaction.add(R.id.zhuoyue_login_cl_fragment_container, fragment)
        transaction.commit()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Tencent.onActivityResultData(requestCode, resultCode, data, null)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Replacing the stored intent makes getIntent return the new one, and that is the intent
        // the fragment receives below.
        setIntent(intent)

        selectLoginFragmentSoft?.let {
            val fragment = it.get()
            fragment?.onNewIntent(getIntent())
        }
    }
}
