/*
 * Adds one mutable desc string to BaseResponse as a data class.
 */
package com.zenranex.zhuoyue.model.data.response

import com.zenranex.core.http.response.BaseResponse

data class ThirdUrlRps(var desc: String) : BaseResponse()
