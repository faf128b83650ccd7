/*
 * Response model holding one charge string plus whatever BaseResponse carries.
 */
package com.zenranex.zhuoyue.model.data.response

import com.zenranex.core.http.response.BaseResponse

data class MockRechargeRps(
    val charge: String
) : BaseResponse()
