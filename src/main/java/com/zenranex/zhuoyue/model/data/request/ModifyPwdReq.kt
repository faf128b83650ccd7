/*
 * Request data pairing a token with password and newpassword strings, extending ZyBaseRequest.
 */
package com.zenranex.zhuoyue.model.data.request

data class ModifyPwdReq(
    val token:String,
    val password:String,
    val newpassword:String
): ZyBaseRequest()
