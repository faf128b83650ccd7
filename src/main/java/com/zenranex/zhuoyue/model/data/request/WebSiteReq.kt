/*
 * Request holding a single type string, plus inherited ip and mac.
 */
package com.zenranex.zhuoyue.model.data.request

data class WebSiteReq(val type: String) : ZyBaseRequest()
