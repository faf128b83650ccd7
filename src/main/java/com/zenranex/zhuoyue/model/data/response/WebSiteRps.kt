/*
 * Adds one url string to BaseResponse, declared var so it can be reassigned.
 */
package com.zenranex.zhuoyue.model.data.response

import com.zenranex.core.http.response.BaseResponse

data class WebSiteRps(var url: String) : BaseResponse()
