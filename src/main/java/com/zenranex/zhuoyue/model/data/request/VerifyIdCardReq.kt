package com.zenranex.zhuoyue.model.data.request

/**
 * 实名认证身份证验证请求
 */
data class VerifyIdCardReq(
    val token: String,
    val idcardname: String,
    val idcardnum: String
) : ZyBaseRequest()
