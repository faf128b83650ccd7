/*
 * Lists every saved account in a RecyclerView and signs in straight away with the token of the
 * entry the user taps. Deleting an entry asks for confirmation, removes it through
 * ZySDK.storePresenter, and refreshes the adapter. If that leaves the list empty, the activity
 * closes and the SDK login restarts. A server reply of TOKEN_INVALID sends the user back to
 * SelectLoginFragment, as the "new login" link does.
 */
package com.zenranex.zhuoyue.view.fragment

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.zenranex.zhuoyue.R
import com.zenranex.zhuoyue.ZySDK
import com.zenranex.zhuoyue.model.ClickProxy
import com.zenranex.zhuoyue.model.createConfirmDialog
import com.zenranex.zhuoyue.model.startFragment
import com.zenranex.zhuoyue.model.data.response.LoginResponse
import com.zenranex.zhuoyue.view.LoginView
import com.zenranex.zhuoyue.view.OnConfirmListener
import com.zenranex.zhuoyue.view.OnPopClickListener
import com.zenranex.zhuoyue.view.adapter.TokenLoginAdapter

class TokenLoginFragment2 : BaseFragment(), OnPopClickListener, LoginView {

    /**
     * Same object as ZySDK.loginUserList at view creation; stays null when that was null.
     */
    var loginUserList: MutableList<LoginResponse>? = null


    lateinit var tokenLoginAdapter: TokenLoginAdapter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.zhuoyue_fragment_token_login2, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        loginUserList = ZySDK.loginUserList
        val rvLogin = view.findViewById<RecyclerView>(R.id.zhuoyue_token_rv_login_account)
        val tvNewLogin = view.findViewById<TextView>(R.id.zhuoyue_token_tv_new_login)

        // The adapter gets a separate empty list when loginUserList is null.
        tokenLoginAdapter =
            TokenLoginAdapter(this, loginUserList ?: mutableListOf())
        rvLogin.adapter = tokenLoginAdapter
        rvLogin.layoutManager = LinearLayoutManager(activity)
        tvNewLogin.setOnClickListener(ClickProxy {
            val bundle = Bundle()
            startFragment(this, bundle, SelectLoginFragment())
        })
    }


    /**
     * Unlike TokenLoginFragment, a tap does not just select the account; it sends that account's
     * token for verification at once.
     */
    override fun onPopItemClick(showName: String, loginResponse: LoginResponse) {
        ZySDK.httpPresenter
            ?.verifyTokenLogin(loginResponse.loginType, loginResponse.token, this)
        progressDialog.show()
    }

    override fun onPopItemDelete(showName: String, loginResponse: LoginResponse) {
        val s = String.format(resources.getString(R.string.zhuoyue_title_82), showName)
        createConfirmDialog(activity, true, s, true, object :
            OnConfirmListener {
            override fun dialogConfirm() {
                ZySDK.storePresenter
                    ?.deleteLoginUser(ZySDK.loginUserList ?: arrayListOf(), loginResponse)
                tokenLoginAdapter.notifyDataSetChanged()

                // If ZySDK.loginUserList was null at view creation, loginUserList stays null and
                // this never calls reSelectLogin.
                if (loginUserList?.isEmpty() == true) {
                    reSelectLogin()
                }

            }

            override fun dialogCancel() {
                println()
            }
        }).show()
    }

    override fun onLoginResponse(response: LoginResponse) {
        progressDialog.dismiss()
        realNameAuthentication(response)
        /*状态码为5时，返回登录方式选择*/
        if (response.code == LoginResponse.TOKEN_INVALID) {
            val bundle = Bundle()
            startFragment(this, bundle, SelectLoginFragment())
        }
    }

    /**
     * 重新登录
     */
    fun reSelectLogin() {
        // The activity finishes first; ZySDK.login is posted 500 ms later on the calling thread's
        // looper, which must exist.
        this.activity?.finish()
        Handler(Looper.myLooper()!!).postDelayed({ ZySDK.login() }, 500)
    }


}
