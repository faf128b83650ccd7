/*
 * Bundles uid with channel and channelid into one immutable ZyBaseRequest.
 */
package com.zenranex.zhuoyue.model.data.request

data class CheckRemainReq(
    val uid: String,
    val channel: String,
    val channelid: String
) : ZyBaseRequest()
