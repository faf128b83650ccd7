package com.zenranex.zhuoyue.model.data.request

/**
 * 获取短信验证码请求
 */
data class VerifyCodeReq(val mobile: String) : ZyBaseRequest()
