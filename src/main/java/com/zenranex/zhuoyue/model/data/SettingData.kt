/*
 * Describes one settings row by type code, title, value and showSplit flag, and supplies the
 * default rows; value is the only field that can change after construction.
 */
package com.zenranex.zhuoyue.model.data

import java.util.ArrayList

/**
 * 设置item数据
 */
data class SettingData(val type: Int, val title: String, var value: String, val showSplit: Boolean) {
    companion object {
        //绑定手机
        const val SETTING_TYPE_BIND_MOBILE = 0
        //绑定qq
        const val SETTING_TYPE_BIND_QQ = 1
        //绑定微博
        const val SETTING_TYPE_BIND_WEIBO = 2
        //绑定微信
        const val SETTING_TYPE_BIND_WEIXIN = 3
        //重置密码
        const val SETTING_TYPE_RESET_PASS = 100
        //修改密码
        const val SETTING_TYPE_MODIFY_PASS = 200
        //用户反馈
        const val SETTING_TYPE_USER_FEEDBACK = 300
        //关于我们
        const val SETTING_TYPE_ABOUT_US = 400

        /**
         * Builds a new list on each call, so changing a row's value here leaves later calls
         * untouched; rows follow display order, not type order, since WeChat (3) comes before
         * Weibo (2).
         */
        fun defaultList():ArrayList<SettingData>{
            val list = arrayListOf<SettingData>()
            list.add(SettingData(SETTING_TYPE_BIND_MOBILE,"绑定手机","",false))
            list.add(SettingData(SETTING_TYPE_BIND_QQ,"绑定QQ","",false))
            list.add(SettingData(SETTING_TYPE_BIND_WEIXIN,"绑定微信","",false))
            // Only this row, the last of the four binding rows, sets showSplit to true.
            list.add(SettingData(SETTING_TYPE_BIND_WEIBO,"绑定微博","",true))
            list.add(SettingData(SETTING_TYPE_RESET_PASS,"重置密码","",false))
            list.add(SettingData(SETTING_TYPE_MODIFY_PASS,"修改密码","",false))
            list.add(SettingData(SETTING_TYPE_USER_FEEDBACK,"用户反馈","",false))
            list.add(SettingData(SETTING_TYPE_ABOUT_US,"关于我们","",false))
            return list
        }
    }
}
