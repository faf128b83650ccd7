package com.zenranex.zhuoyue.model.data.request

/**
 * 判断用户是否绑定
 */
data class VerifyIsBindReq(val token: String, val accountname: String) : ZyBaseRequest()
