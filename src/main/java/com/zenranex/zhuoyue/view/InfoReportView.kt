/*
 * Callback a view implements to receive the info-report response.
 */
package com.zenranex.zhuoyue.view

import com.zenranex.core.http.response.BaseResponse

interface InfoReportView {

    fun onInfoReportResponse(response: BaseResponse)

}
