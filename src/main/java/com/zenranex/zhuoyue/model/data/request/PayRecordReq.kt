package com.zenranex.zhuoyue.model.data.request

/*
* 支付记录请求参数实体
* */
data class PayRecordReq(
    val token:String,
    val pagesize:Int,
    val pageindex:Int
):ZyBaseRequest()
