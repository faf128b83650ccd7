/*
 * Lists recent login accounts in a popup and reports taps to an OnPopClickListener. Tapping the
 * row selects the account and tapping the delete icon asks to remove it. Both callbacks get the
 * displayed name and the bound LoginResponse. The list is fixed at construction and has no update
 * method.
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
import com.zenranex.zhuoyue.view.OnPopClickListener

/**
 * The list is read-only here, so a deletion must rebuild the adapter or rely on other code
 * changing the list and notifying.
 */
internal class RecentLoginAdapter(private val onPopClickListener: OnPopClickListener, private val dataList: List<LoginResponse>) : RecyclerView.Adapter<RecentLoginAdapter.LoginHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LoginHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.zhuoyue_holder_login_recent, parent, false)
        return LoginHolder(onPopClickListener, view)
    }

    override fun onBindViewHolder(holder: LoginHolder, position: Int) {
        holder.bindData(dataList[position])
    }

    override fun getItemCount(): Int {
        return dataList.size
    }

    /*****************************类定义******************************/

    class LoginHolder(onPopClickListener: OnPopClickListener, view: View) : RecyclerView.ViewHolder(view) {

        /**
         * Cached at bind so the click callbacks pass exactly the text the row is showing.
         */
        private var showName = ""
        private lateinit var loginResponse: LoginResponse
        private val tvLogin: TextView = view.findViewById(R.id.zhuoyue_holder_recent_login_tv_account)
        private val ivLogin: ImageView = view.findViewById(R.id.zhuoyue_holder_recent_login_iv_delete)

        init {
            view.setOnClickListener(ClickProxy {
                onPopClickListener.onPopItemClick(showName, loginResponse)
            })
            // The delete icon has its own listener, so a tap on it triggers onPopItemDelete and
            // not the row's selection callback.
            ivLogin.setOnClickListener(ClickProxy {
                onPopClickListener.onPopItemDelete(showName, loginResponse)
            })
        }

        fun bindData(data: LoginResponse) {
            loginResponse = data
            // The name comes from the LoginResponse extension getRecentLoginName and is also shown
            // in the row.
            showName = data.getRecentLoginName()
            tvLogin.text = showName
        }
    }
}
