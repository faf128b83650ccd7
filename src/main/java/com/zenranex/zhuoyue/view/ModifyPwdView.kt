/*
 * Callback a view implements to receive the password-change response.
 */
package com.zenranex.zhuoyue.view

import com.zenranex.core.http.response.BaseResponse

interface ModifyPwdView {

    fun onModifyPwdResponse(response: BaseResponse)
}
