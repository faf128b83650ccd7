/*
 * Response model pairing a product id with an order string, extending BaseResponse.
 */
package com.zenranex.zhuoyue.model.data.response

import com.zenranex.core.http.response.BaseResponse

data class ProductBuyRps(
    val productid: String,
    val order: String
) : BaseResponse()
