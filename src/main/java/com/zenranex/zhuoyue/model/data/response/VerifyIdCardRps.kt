/*
 * Adds one read-only loginResult string to BaseResponse as a data class.
 */
package com.zenranex.zhuoyue.model.data.response

import com.zenranex.core.http.response.BaseResponse

data class VerifyIdCardRps(val loginResult: String) : BaseResponse()
