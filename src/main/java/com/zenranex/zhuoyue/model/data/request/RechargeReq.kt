/*
 * Recharge request data: token, order, charge and chargechannel strings plus a nested WeixinPay
 * holding six strings.
 */
package com.zenranex.zhuoyue.model.data.request

data class RechargeReq(
    val token:String,
    val order:String,
    val charge:String,
    val chargechannel:String,
    val weixinpay:WeixinPay
):ZyBaseRequest(){
    class WeixinPay(
        val weixinappid:String,
        val mchid:String,
        val body:String,
        val detail:String,
        val `package`:String,
        val attach:String
    ){
        companion object{
            /**
             * Builds a WeixinPay with all six fields set to empty strings.
             */
            fun create():WeixinPay{
                return WeixinPay("","","","","","")
            }
        }
    }
}
