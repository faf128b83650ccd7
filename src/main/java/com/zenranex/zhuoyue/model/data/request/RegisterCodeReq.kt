package com.zenranex.zhuoyue.model.data.request

/*
* 注册验证码请求参数
* */
data class RegisterCodeReq(
   val bind: String
):ZyBaseRequest()
