/*
 * Request holding only a token string, plus inherited ip and mac.
 */
package com.zenranex.zhuoyue.model.data.request

data class TokenReq(val token: String) : ZyBaseRequest()
