package com.zenranex.zhuoyue.model.data.request

/**
 * 未注册设备请求参数实体
 */
data class NoRegisterReq(
    val deviceid: String,          //原设备号
    val newdeviceid: String,       //新设备号
    val mobile: String             //手机号码
): ZyBaseRequest()
