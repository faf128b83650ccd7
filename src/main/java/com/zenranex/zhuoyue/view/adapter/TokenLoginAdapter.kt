/*
 * Lists saved login accounts, one LoginHolder per LoginResponse. Each holder shows the account's
 * recent-login name and an icon chosen from its login type. Taps on the row and on the delete icon
 * go to the OnPopClickListener, carrying the same name and response the row displays.
 */
package com.zenranex.zhuoyue.view.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.zenranex.zhuoyue.R
import com.zenranex.zhuoyue.model.ClickProxy
import com.zenranex.zhuoyue.model.getRecentLoginName
import com.zenranex.zhuoyue.model.data.response.LoginResponse
import com.zenranex.zhuoyue.presenter.HttpPresenter
import com.zenranex.zhuoyue.view.OnPopClickListener

class TokenLoginAdapter(private val onPopClickListener: OnPopClickListener, private val dataList: MutableList<LoginResponse>) : RecyclerView.Adapter<TokenLoginAdapter.LoginHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TokenLoginAdapter.LoginHolder {
        return LoginHolder(onPopClickListener,LayoutInflater.from(parent.context).inflate(R.layout.zhuoyue_holder_token_login, parent, false))
    }

    override fun onBindViewHolder(holder: LoginHolder, position: Int) {
        holder.bindData(dataList[position])
    }

    override fun getItemCount(): Int  = dataList.size

    /**
     * The listener is not kept as a property; only the click handlers set up in init capture it.
     */
    class LoginHolder(onPopClickListener: OnPopClickListener,view: View) : RecyclerView.ViewHolder(view){
        private val tvLogin: TextView = view.findViewById(R.id.zhuoyue_holder_token_login_tv_account)
        private val ivLoginType: ImageView = view.findViewById(R.id.zhuoyue_holder_token_login_iv_login_type)
        private val ivDelete: ImageView = view.findViewById(R.id.zhuoyue_holder_token_login_iv_delete)

        /**
         * lateinit: the click handlers read it, so a tap before bindData throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var loginResponse: LoginResponse
        private var showName: String = ""

        init {
            // Both handlers read showName and loginResponse when tapped, so a recycled holder
            // reports its current binding.
            view.setOnClickListener(ClickProxy {
                onPopClickListener.onPopItemClick(showName,loginResponse)
            })

            ivDelete.setOnClickListener(ClickProxy {
                onPopClickListener.onPopItemDelete(showName,loginResponse)
            })
        }

        fun bindData(data: LoginResponse){
            loginResponse = data
            // The name from getRecentLoginName is stored so that clicks pass exactly the text
            // shown in tvLogin.
            showName = data.getRecentLoginName()
            tvLogin.text = showName
            // Weibo, WeChat and QQ login types get their own icon; every other loginType value
            // falls through to the normal icon.
            when(data.loginType){
                HttpPresenter.WEIBO_LOGIN_OR_BIND -> ivLoginType.setImageResource(R.mipmap.zhuoyue_icon_weibo_login)
                HttpPresenter.WX_LOGIN_OR_BIND -> ivLoginType.setImageResource(R.mipmap.zhuoyue_icon_wx_login)
                HttpPresenter.QQ_LOGIN_OR_BIND -> ivLoginType.setImageResource(R.mipmap.zhuoyue_icon_qq_login)
                else -> ivLoginType.setImageResource(R.mipmap.zhuoyue_icon_login_normal)
            }
        }
    }

}
