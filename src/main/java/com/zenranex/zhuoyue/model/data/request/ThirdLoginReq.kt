/*
 * Login request holding six string fields, plus ip and mac inherited from ZyBaseRequest.
 */
package com.zenranex.zhuoyue.model.data.request

data class ThirdLoginReq(
    val type: String,
    val code: String,
    val other: String,
    val mobile: String,
    val action: String,
    val platformid: String
) : ZyBaseRequest()
