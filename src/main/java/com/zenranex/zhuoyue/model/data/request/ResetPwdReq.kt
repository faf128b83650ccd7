package com.zenranex.zhuoyue.model.data.request

/*
* 重置登录密码
* */
data class ResetPwdReq(
    val accountname: String,
    val bind: String,
    val randomnum: String,
    val password: String
): ZyBaseRequest()
