package com.zenranex.zhuoyue.model.data

/**
 * 支付基础数据
 */
open class BasePayData(
    var coin: String = "0",
    var date: String = "0",
    var orderid: String = ""
)
