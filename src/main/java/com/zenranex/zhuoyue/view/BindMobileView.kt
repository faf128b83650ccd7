/*
 * Callback a view implements to receive the mobile-binding response.
 */
package com.zenranex.zhuoyue.view

import com.zenranex.core.http.response.BaseResponse

interface BindMobileView {

    fun onBindMobileResponse(response: BaseResponse)

}
