/*
 * Carries the phone, WeChat, Weibo, QQ and email bound to an account; only mobile can be
 * reassigned.
 */
package com.zenranex.zhuoyue.model.data.response

import com.zenranex.core.http.response.BaseResponse

data class BindInfoRps(
    /**
     * 手机号
     */
    var mobile:String,
    /**
     * 微信号
     */
    val weixin:String,
    /**
     * 微博号
     */
    val weibo:String,
    /**
     * QQ号
     */
    val qq:String,
    /**
     * 邮箱号
     */
    val email:String

) : BaseResponse() {
    companion object{
        /**
         * Builds an instance with all five bindings set to empty strings.
         */
        fun create() = BindInfoRps("","","","","")
    }
}
