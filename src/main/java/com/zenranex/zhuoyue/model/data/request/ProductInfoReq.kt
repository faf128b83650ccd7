/*
 * Request data pairing a token with a productid, extending ZyBaseRequest.
 */
package com.zenranex.zhuoyue.model.data.request

data class ProductInfoReq(
    val token:String,
    val productid:String
):ZyBaseRequest()
