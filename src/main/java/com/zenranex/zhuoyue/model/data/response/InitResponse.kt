/*
 * Describes the initialization reply: verification levels for register, quick login and login, an
 * ad flag, and a nested Setting of feature switches. The companion's strings are the values that
 * Setting.identity takes, and create() gives an all-empty default.
 */
package com.zenranex.zhuoyue.model.data.response

import com.zenranex.core.http.response.BaseResponse

/**
 *  初始化返回
 */
data class InitResponse(
    /**
     * 注册需要的安全等级
     */
    val regverifylevel: String,
    /**
     * 快速登录需要的安全等级
     */
    val quickloginverifylevel: String,
    /**
     * 登录需要的安全等级
     */
    val loginverifylevel: String,
    val showad: String,
    /**
     * 设置选项
     */
    val settings: Setting
) : BaseResponse() {

    companion object {
        /**
         * 强制实名认证
         */
        const val SETTINGS_MUST_REAL_NAME_AUTHENTICATION = "force"
        /**
         * 建议实名认证
         */
        const val SETTINGS_SUGGEST_REAL_NAME_AUTHENTICATION = "on"
        /**
         * 关闭实名认证
         */
        const val SETTINGS_CLOSE_REAL_NAME_AUTHENTICATION = "off"
        /**
         * Every string is empty and both lists are empty rather than null, although Setting allows
         * null for them.
         */
        fun create() = InitResponse("", "", "", "", Setting("", "", "", "",
            "", arrayListOf(), arrayListOf()
        ))
    }

    /**
     * Both disabled-method lists are nullable, so readers need a null check before iterating.
     */
    data class Setting(

        /**
         * 选项值只能为on,off,force
         */
        val identity: String,
        val guestMode: String,
        val report: String,
        /**
         * 未成年限制
         */
        val minorPayLimit: String,
        val onlineCheck: String,
        /**
         * 禁用的登录方式
         */
        val disableLogin: List<String>?,
        /**
         * 禁用的支付方式
         */
        val disablePay: List<String>?
    )
}
