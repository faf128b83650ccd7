/*
 * Holds six non-null strings, uid through channelid, fixed at construction, extending
 * ZyBaseRequest.
 */
package com.zenranex.zhuoyue.model.data.request

data class InfoReportReq(
    val uid: String,
    val identity: String,
    val idnum: String,
    val action: String,
    val channel: String,
    val channelid: String
) : ZyBaseRequest()
