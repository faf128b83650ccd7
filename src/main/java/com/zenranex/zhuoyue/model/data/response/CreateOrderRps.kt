package com.zenranex.zhuoyue.model.data.response

import com.zenranex.core.http.response.BaseResponse

/**
 *  创建订单号返回
 */
data class CreateOrderRps(
    /**
     * 产生的游戏流水号
     */
    val order:String,
) : BaseResponse()
