package com.zenranex.zhuoyue.model.data.request

/*
* 免费注册请求参数
* */
data class RegisterReq(
    val accountname: String,
    val password: String,
    val randomnum: String
):ZyBaseRequest()
