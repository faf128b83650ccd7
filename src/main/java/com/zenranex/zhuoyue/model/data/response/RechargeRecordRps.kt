/*
 * Response model with a record count and the list of RechargeData entries.
 */
package com.zenranex.zhuoyue.model.data.response

import com.zenranex.core.http.response.BaseResponse
import com.zenranex.zhuoyue.model.data.RechargeData

data class RechargeRecordRps(
    val recordcount: Int,
    val info:List<RechargeData>

    ) : BaseResponse() {
}
