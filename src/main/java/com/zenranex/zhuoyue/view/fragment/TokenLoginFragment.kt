/*
 * Shows the most recently used saved account and signs it in again with its stored token.
 * onViewCreated reads the saved accounts from ZySDK into loginUserList, and reSelect puts the
 * first entry in tvAccount and ZySDK.loginUser. Tapping the account opens a drop-down popup for
 * picking or deleting another entry, and the login button sends the selected user's token to
 * ZySDK.httpPresenter. When the list is empty, the activity closes and the SDK login flow starts
 * again.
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
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast

import com.zenranex.zhuoyue.R
import com.zenranex.zhuoyue.ZySDK
import com.zenranex.zhuoyue.model.ClickProxy
import com.zenranex.zhuoyue.model.createConfirmDialog
import com.zenranex.zhuoyue.model.getRecentLoginName
import com.zenranex.zhuoyue.model.startFragment
import com.zenranex.zhuoyue.model.data.response.LoginResponse
import com.zenranex.zhuoyue.view.LoginView
import com.zenranex.zhuoyue.view.OnConfirmListener
import com.zenranex.zhuoyue.view.OnPopClickListener
import com.zenranex.zhuoyue.view.adapter.RecentLoginAdapter

class TokenLoginFragment : BaseFragment(), View.OnClickListener, OnPopClickListener, LoginView {

    /**
     * Assigned only when the popup is first built, so until the popup has been opened it stays
     * null and the notify call after a delete does nothing.
     */
    internal var recentLoginAdapter: RecentLoginAdapter? = null

    private lateinit var tvAccount: TextView

    /**
     * Refers to the same list object as ZySDK.loginUserList when that was non-null at view
     * creation, otherwise to a new empty list; the popup adapter and reSelect both read it.
     */
    private lateinit var loginUserList: List<LoginResponse>


    /**
     * Built on first access, either the first tap on the account or reSelect's empty branch, so
     * the popup width is tvAccount's width at that moment and tvAccount and loginUserList must
     * already be initialized.
     */
    private val popupWindow: PopupWindow by lazy {
        val view: View =
            LayoutInflater.from(activity).inflate(R.layout.zhuoyue_popup_recent_login, activity?.let(::FrameLayout))
        val recyclerView: RecyclerView = view.findViewById(R.id.zhuoyue_rv_recent_login)
        recentLoginAdapter = RecentLoginAdapter(this, loginUserList)
        recyclerView.adapter = recentLoginAdapter
        recyclerView.layoutManager = LinearLayoutManager(activity)

        // With 3 accounts the popup height is capped at this dimension, and with 1 or 2 it wraps
        // its content; with no activity the cap falls back to 0.
        val height = activity?.resources?.getDimension(R.dimen.zhuoyue_pop_recent_item_max_height)?.toInt()
            ?: 0
        PopupWindow(view, tvAccount.width, if (loginUserList.size > 2) height else WindowManager.LayoutParams.WRAP_CONTENT)
            .apply {
                // Together with isOutsideTouchable, lets a tap outside the popup close it.
                isFocusable = true
                isOutsideTouchable = true
            }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.zhuoyue_fragment_token_login, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        tvAccount = view.findViewById(R.id.zhuoyue_token_tv_login_account)
        val btnLogin = view.findViewById<Button>(R.id.zhuoyue_token_btn_login)
        val tvNewLogin = view.findViewById<TextView>(R.id.zhuoyue_token_tv_new_login)

        btnLogin.setOnClickListener(ClickProxy(this))
        tvNewLogin.setOnClickListener(ClickProxy(this))
        tvAccount.setOnClickListener(this)
        // Must run before reSelect, which reads loginUserList.
        loginUserList = ZySDK.loginUserList ?: mutableListOf()

        reSelect()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.zhuoyue_token_tv_login_account -> {
                popupWindow.showAsDropDown(tvAccount)
            }
            R.id.zhuoyue_token_tv_new_login -> {
                val bundle = Bundle()
                startFragment(this, bundle, SelectLoginFragment())
            }
            R.id.zhuoyue_token_btn_login -> {
                // With no selected user the tap does nothing; the progress dialog shown here is
                // dismissed in onLoginResponse.
                ZySDK.loginUser?.let {
                    ZySDK.httpPresenter
                        ?.verifyTokenLogin(it.loginType, it.token, this)
                    progressDialog.show()
                }

            }
        }
    }

    override fun onPopItemClick(showName: String, loginResponse: LoginResponse) {
        tvAccount.text = showName
        // Updates the SDK-wide selection that the login button uses.
        ZySDK.loginUser = loginResponse
        popupWindow.dismiss()
    }

    override fun onPopItemDelete(showName: String, loginResponse: LoginResponse) {
        createConfirmDialog(activity, true, "是否删除账号:$showName", true, object :
            OnConfirmListener {
            override fun dialogConfirm() {

                ZySDK.storePresenter
                    ?.deleteLoginUser(ZySDK.loginUserList ?: arrayListOf(), loginResponse)
                recentLoginAdapter?.notifyDataSetChanged()

                // Either shows the new first entry or, if none is left, closes the activity and
                // restarts login.
                reSelect()
            }

            override fun dialogCancel() {
                println()
            }
        }).show()
    }

    override fun onLoginResponse(response: LoginResponse) {
        progressDialog.dismiss()
        // Runs for every response, whether or not the code is "1".
        realNameAuthentication(response)
        if (response.code != "1") {
            Toast.makeText(activity, response.message, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * 重新选择
     */
    fun reSelect() {
        // For example, with accounts [A, B] A is shown and selected; with [] the popup is
        // dismissed, the activity finishes, and ZySDK.login runs 500 ms later.
        if (loginUserList.isNotEmpty()) {
            val loginResponse = loginUserList[0]
            tvAccount.text = loginResponse.getRecentLoginName()
            ZySDK.loginUser = loginResponse
        } else {
            popupWindow.dismiss()

            activity?.finish()
            // Looper.myLooper() is non-null only on a thread with a looper, so this must be called
            // from such a thread.
            Handler(Looper.myLooper()!!).postDelayed({ ZySDK.login() }, 500)
        }
    }

}
