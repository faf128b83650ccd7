package com.zenranex.zhuoyue.model.data.request

/**
 * 获取重置码请求
 */
data class ResetVerifyCodeReq(val accountname: String, val bind: String) : ZyBaseRequest()
