/*
 * Renders third-party login icons for SelectLoginFragment, where each entry of dataList is a
 * drawable resource id. Each holder shows the id it is bound to and hands that same id back
 * through onClickThirdLogin, so the fragment tells providers apart by icon resource.
 */
package com.zenranex.zhuoyue.view.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.zenranex.zhuoyue.R
import com.zenranex.zhuoyue.model.ClickProxy
import com.zenranex.zhuoyue.view.fragment.SelectLoginFragment

class ThirdLoginAdapter(private val fragment: SelectLoginFragment,private val dataList: MutableList<Int>) : RecyclerView.Adapter<ThirdLoginAdapter.ThirdLoginHolder>(){
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ThirdLoginAdapter.ThirdLoginHolder {
        return ThirdLoginHolder(fragment,dataList, LayoutInflater.from(parent.context).inflate(R.layout.zhuoyue_holder_third_login, parent, false))
    }

    override fun onBindViewHolder(holder: ThirdLoginAdapter.ThirdLoginHolder, position: Int) {
        holder.bindData(position)
    }

    override fun getItemCount(): Int = dataList.size

    class ThirdLoginHolder (private val loginFragment: SelectLoginFragment,private val dataList: MutableList<Int>,val view: View) : RecyclerView.ViewHolder(view){
        private val ivLogin: ImageView = view.findViewById(R.id.zhuoyue_iv_holder_third_login)
        /**
         * Stays 0 until bindData runs, so a click on an unbound holder passes 0.
         */
        private var imageResource : Int = 0

        init {
            // Reads imageResource at click time, so the value follows the holder's latest binding.
            view.setOnClickListener(ClickProxy { loginFragment.onClickThirdLogin(imageResource) })
        }

        fun bindData(position: Int){
            imageResource = dataList[position]
            ivLogin.setImageResource(imageResource)
        }
    }
}
