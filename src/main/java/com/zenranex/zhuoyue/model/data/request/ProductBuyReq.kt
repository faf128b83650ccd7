/*
 * Request data carrying token, productid, order and self strings, extending ZyBaseRequest.
 */
package com.zenranex.zhuoyue.model.data.request

data class ProductBuyReq(
    val token:String,
    val productid:String,
    val order:String,
    val self:String
):ZyBaseRequest()
