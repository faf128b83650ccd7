package com.zenranex.zhuoyue.model.data.response

import com.zenranex.core.http.response.BaseResponse
import com.zenranex.zhuoyue.model.data.ConsumeData

/**
 * 消费记录返回
 */
data class ConsumeRecordRps(
    /**
     * 消费记录数
     */
    val recordcount:Int,
    /**
     * 消费信息列表
     */
    val info:List<ConsumeData>
) : BaseResponse()
