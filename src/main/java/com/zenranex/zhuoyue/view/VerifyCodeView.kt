/*
 * Callback a view implements to receive the verify-code sending response.
 */
package com.zenranex.zhuoyue.view

import com.zenranex.core.http.response.BaseResponse

interface VerifyCodeView {

    fun onVerifyCodeResponse(response: BaseResponse)
}
