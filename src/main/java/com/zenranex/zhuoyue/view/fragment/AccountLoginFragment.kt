/*
 * Provides the account-and-password login screen. It prefills the fields from the saved login
 * list, lets the user pick or delete a saved account from a drop-down, checks the input and sends
 * a login request through ZySDK.httpPresenter. pwdUserList is filled in onViewCreated and shared
 * with the adapter of the lazily built popup, so the popup must not be touched before the view
 * exists. The result comes back through onLoginResponse, which saves the account on success and
 * hands off to realNameAuthentication for navigation and the toast.
 */
package com.zenranex.zhuoyue.view.fragment

import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast

import com.zenranex.zhuoyue.R
import com.zenranex.zhuoyue.ZySDK
import com.zenranex.zhuoyue.model.ClickProxy
import com.zenranex.zhuoyue.model.convert2pwdList
import com.zenranex.zhuoyue.model.createConfirmDialog
import com.zenranex.zhuoyue.model.getRecentLoginName
import com.zenranex.zhuoyue.model.isEmail
import com.zenranex.zhuoyue.model.isMobile
import com.zenranex.zhuoyue.model.startFragment
import com.zenranex.zhuoyue.model.data.response.LoginResponse
import com.zenranex.zhuoyue.presenter.HttpPresenter
import com.zenranex.zhuoyue.view.LoginView
import com.zenranex.zhuoyue.view.OnConfirmListener
import com.zenranex.zhuoyue.view.OnPopClickListener
import com.zenranex.zhuoyue.view.adapter.RecentLoginAdapter
import com.zenranex.zhuoyue.view.widget.EtShowCheckedListener

class AccountLoginFragment : BaseFragment(), View.OnClickListener,
    OnPopClickListener, LoginView {
    private lateinit var etAccount: EditText
    private lateinit var etPassword: EditText
    private lateinit var cbShowPassword: CheckBox
    private lateinit var recentLoginAdapter: RecentLoginAdapter
    /**
     * Saved accounts offered in the drop-down. The same list object is handed to
     * RecentLoginAdapter, so a removal here shows there once notifyDataSetChanged is called.
     */
    private lateinit var pwdUserList: MutableList<LoginResponse>

    /**
     * Built on first use and reads pwdUserList and etAccount.width, so it is only valid after
     * onViewCreated has run. The width is taken once and is not updated if the field later changes
     * size.
     */
    private val popupWindow: PopupWindow by lazy {
        val contentView = LayoutInflater.from(activity).inflate(
            R.layout.zhuoyue_popup_recent_login2,
            activity?.let { FrameLayout(it) }
        )

        val rvRecentLogin =
            contentView.findViewById<RecyclerView>(R.id.zhuoyue_rv_recent_login)
        recentLoginAdapter = RecentLoginAdapter(this, pwdUserList)
        rvRecentLogin.adapter = recentLoginAdapter
        rvRecentLogin.layoutManager = LinearLayoutManager(activity)

        // With three or more saved accounts the height is capped at the dimension value. With two
        // or fewer it wraps its content, so 2 entries give WRAP_CONTENT. Without an activity the
        // cap falls back to 0.
        var maxHeight =
            activity?.resources?.getDimension(R.dimen.zhuoyue_pop_recent_item_max_height)?.toInt() ?: 0
        if (pwdUserList.size <= 2) {
            maxHeight = ViewGroup.LayoutParams.WRAP_CONTENT
        }

        PopupWindow(contentView, etAccount.width, maxHeight).apply {
            // The background drawable is set alongside isOutsideTouchable so that a tap outside
            // the popup can dismiss it.
            setBackgroundDrawable(BitmapDrawable())
            isFocusable = true
            isOutsideTouchable = true
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.zhuoyue_fragment_account_login, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        etAccount = view.findViewById(R.id.zhuoyue_account_et_login_account)
        etPassword = view.findViewById(R.id.zhuoyue_account_et_login_password)
        val ivRecentLogin = view.findViewById<ImageView>(R.id.zhuoyue_iv_recent_login)
        cbShowPassword = view.findViewById(R.id.zhuoyue_account_cb_show_password)
        val tvFindPassword = view.findViewById<TextView>(R.id.zhuoyue_account_tv_find_password)
        val tvGoMobile = view.findViewById<TextView>(R.id.zhuoyue_account_tv_go_mobile)
        val btnLogin = view.findViewById<Button>(R.id.zhuoyue_account_btn_login)

        ivRecentLogin.setOnClickListener(this)
        cbShowPassword.setOnCheckedChangeListener(EtShowCheckedListener(etPassword))
        btnLogin.setOnClickListener(ClickProxy(this))
        tvFindPassword.setOnClickListener(ClickProxy(this))
        tvGoMobile.setOnClickListener(ClickProxy(this))

        // Loaded after the views are bound, so showUsernamePassword can write into the fields
        // straight away.
        pwdUserList = ZySDK.loginUserList.convert2pwdList()
        showUsernamePassword()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.zhuoyue_iv_recent_login -> {
                // With no saved accounts the tap does nothing, and the popup is never built.
                if (pwdUserList.isNotEmpty()) {
                    popupWindow.showAsDropDown(etAccount)
                }
            }
            R.id.zhuoyue_account_tv_find_password -> {
                val bundle = Bundle()
                bundle.putString("title", "找回密码")
                startFragment(this, bundle, VerifyIsBindFragment())
            }
            R.id.zhuoyue_account_tv_go_mobile -> {
                val bundle = Bundle()
                bundle.putString("title", "验证码登录")
                startFragment(this, bundle, MobileLoginFragment())
            }
            R.id.zhuoyue_account_btn_login -> {
                val username = etAccount.text.toString()
                val password = etPassword.text.toString()

                if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
                    Toast.makeText(activity, R.string.zhuoyue_title_81, Toast.LENGTH_SHORT).show()
                    return
                }
                if (!"^[A-Za-z0-9_.@]+\$".toRegex().matches(username)) {
                    Toast.makeText(activity, R.string.zhuoyue_title_65, Toast.LENGTH_SHORT).show()
                    return
                }
                // The accepted length is 6 to 16 characters inclusive, so 5 characters fail and 16
                // pass.
                if (password.length > 16 || password.length < 6) {
                    Toast.makeText(activity, R.string.zhuoyue_title_66, Toast.LENGTH_SHORT).show()
                    return
                }

                // Login type code depends on whether the account is a mobile number, an e-mail or a plain name
                val type = when {
                    // Mobile is checked before e-mail, so a value matching both is sent as
                    // MOBILE_LOGIN. Anything matching neither falls through to QUICK_LOGIN.
                    username.isMobile() -> {
                        HttpPresenter.MOBILE_LOGIN
                    }
                    username.isEmail() -> {
                        HttpPresenter.EMAIL_LOGIN
                    }
                    else -> {
                        HttpPresenter.QUICK_LOGIN
                    }
                }
                ZySDK.httpPresenter?.login(type, username, password, this)
                // The dialog stays up until onLoginResponse dismisses it.
                progressDialog.show()
            }
            else -> {
            }
        }
    }

    override fun onPopItemClick(showName: String, loginResponse: LoginResponse) {
        etAccount.setText(showName)
        etPassword.setText(loginResponse.password)
        popupWindow.dismiss()
    }

    override fun onPopItemDelete(showName: String, loginResponse: LoginResponse) {
        createConfirmDialog(activity, true, "是否删除账号:$showName", true,
            object : OnConfirmListener {
                override fun dialogConfirm() {
                    // The local list, the adapter and the fields are updated first. If the first
                    // entry is deleted, showUsernamePassword moves the next entry into the fields,
                    // or clears them when none is left.
                    pwdUserList.remove(loginResponse)
                    recentLoginAdapter.notifyDataSetChanged()
                    showUsernamePassword()

                    // The persistent copy is deleted separately from ZySDK.loginUserList, with an
                    // empty list passed when that is null.
                    ZySDK.storePresenter?.deleteLoginUser(
                        ZySDK.loginUserList ?: arrayListOf(),
                        loginResponse
                    )
                }

                override fun dialogCancel() {
                    println()
                }
            }).show()
    }

    /**
     * Fills the fields from the first saved entry, which is also the entry preselected on opening,
     * or empties both fields when the list is empty.
     */
    private fun showUsernamePassword() {
        if (pwdUserList.isNotEmpty()) {
            pwdUserList[0].apply {
                etAccount.setText(getRecentLoginName())
                etPassword.setText(password)
            }
        } else {
            etAccount.setText("")
            etPassword.setText("")
        }
    }

    override fun onLoginResponse(response: LoginResponse) {
        progressDialog.dismiss()
        if (response.code == "1") {
            // On code "1" the typed password is copied into the response before saving, so the
            // saved entry can refill the password field on a later visit.
            response.password = etPassword.text.toString()
            ZySDK.storePresenter?.saveLoginUser(
                ZySDK.loginUserList ?: arrayListOf(),
                response
            )
        }
        // Also called on failure, where it only shows the response message.
        realNameAuthentication(response)
    }
}
