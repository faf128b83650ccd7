package com.zenranex.zhuoyue.model.data.response

import com.zenranex.core.http.response.BaseResponse

/**
 * 查询充值代币返回实体
 */
data class CheckRemainRps(
    /**
     * 剩余代币(元)
     */
    val remain:String
) : BaseResponse()
