/*
 * Holds a response that adds five string fields and a nested WeixinParam group to BaseResponse,
 * with a factory for an all-empty instance.
 */
package com.zenranex.zhuoyue.model.data.response

import com.zenranex.core.http.response.BaseResponse

data class RechargeRps(val charge: String, val order: String,
                       val chargechannel:String, val desc: String, val weixinparam : WeixinParam,val shengparam:String ) : BaseResponse() {
    companion object {
        /**
         * Every string is empty here, including all seven inside the nested WeixinParam.
         */
        fun create(): RechargeRps = RechargeRps("","","","", WeixinParam("","","","","","",""),"")
    }
    /**
     * This is a plain class, not a data class, so equals compares identity, and package needs
     * backticks because it is a Kotlin keyword.
     */
    class WeixinParam(val appid :String,
                      val partnerid : String,
                      val prepayid : String,
                      val noncestr : String,
                      val timestamp : String,
                      val `package` : String,
                      val sign : String)
}
