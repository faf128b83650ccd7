/*
 * Open base adding settable ip and mac strings; the subclasses here leave both at their defaults.
 */
package com.zenranex.zhuoyue.model.data.request

import com.zenranex.core.http.request.BaseRequest

open class ZyBaseRequest(
    /**
     * ip
     */
    var ip: String = "",
    /**
     * mac
     */
    var mac: String = "",
) : BaseRequest()
