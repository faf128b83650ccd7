/*
 * Shows the settings rows of PersonalCenterActivity and sends row taps back to that activity. The
 * data list can be swapped whole with updateData. Each holder shows a row's title and a value
 * whose formatting depends on the row type, and it can also show a split divider. The holder
 * remembers its bound SettingData so the click handler can report the row currently displayed.
 */
package com.zenranex.zhuoyue.view.adapter

import android.support.constraint.Group
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.zenranex.zhuoyue.R
import com.zenranex.zhuoyue.model.ClickProxy
import com.zenranex.zhuoyue.model.toBindName
import com.zenranex.zhuoyue.model.toFormatMobile
import com.zenranex.zhuoyue.model.data.SettingData
import com.zenranex.zhuoyue.view.activity.PersonalCenterActivity

/**
 * A var so that updateData can replace the whole list.
 */
internal class MySettingAdapter(private val activity: PersonalCenterActivity, private var dataList: List<SettingData>) : RecyclerView.Adapter<MySettingAdapter.MySettingHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MySettingHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.zhuoyue_holder_my_setting, parent, false)
        return MySettingHolder(activity, view)
    }

    override fun onBindViewHolder(holder: MySettingHolder, position: Int) {
        holder.bindData(dataList[position])
    }

    override fun getItemCount(): Int {
        return dataList.size
    }

    /**
     * A null list is ignored and the current data stays. Any other list triggers a full refresh,
     * with no diffing.
     */
    fun updateData(data: List<SettingData>?) {
        data?.let {
            dataList = it
            notifyDataSetChanged()
        }
    }

    /*****************************类定义******************************/

    class MySettingHolder(private val activity: PersonalCenterActivity, view: View) : RecyclerView.ViewHolder(view) {

        /**
         * lateinit because the data arrives on bind, after the click listener is installed. A
         * click before the first bind would throw UninitializedPropertyAccessException.
         */
        private lateinit var settingData: SettingData
        private val tvTitle: TextView = view.findViewById(R.id.zhuoyue_holder_my_setting_tv_title)
        private val tvValue: TextView = view.findViewById(R.id.zhuoyue_holder_my_setting_tv_value)
        private val gpSplit: Group = view.findViewById(R.id.zhuoyue_holder_my_setting_gp_split)

        init {
            view.setOnClickListener(ClickProxy {
                activity.onSettingClick(settingData)
            })
        }

        fun bindData(data: SettingData) {
            settingData = data
            tvTitle.text = data.title
            when {
                // Types below 100 show a value. The bind-mobile type is shown as a formatted
                // mobile number and every other type goes through toBindName. Types of 100 or
                // more, such as 150, show a blank value.
                data.type < 100 -> when (data.type) {
                    SettingData.SETTING_TYPE_BIND_MOBILE -> tvValue.text = toFormatMobile(data.value, activity)
                    else -> tvValue.text = toBindName(data.value)
                }
                else -> tvValue.text = ""
            }
            // GONE rather than INVISIBLE, so a hidden divider takes no space.
            gpSplit.visibility = if (data.showSplit) View.VISIBLE else View.GONE
        }
    }
}
