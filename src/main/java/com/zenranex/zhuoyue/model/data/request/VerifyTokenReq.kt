package com.zenranex.zhuoyue.model.data.request

/**
 * 验证Token请求
 */
data class VerifyTokenReq (val token: String,val mobile: String): ZyBaseRequest()
