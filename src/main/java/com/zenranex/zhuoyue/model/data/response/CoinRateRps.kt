package com.zenranex.zhuoyue.model.data.response

import com.zenranex.core.http.response.BaseResponse

/**
 * 代币和人民币比率返回
 */
data class CoinRateRps(
    /**
     * 代币, 1元等于的代币数
     */
    val coin: Int,
    /**
     * 汇率
     */
    var rate: Int
) : BaseResponse()
