/*
 * Callback a view implements to receive a BindInfoRps response.
 */
package com.zenranex.zhuoyue.view

import com.zenranex.zhuoyue.model.data.response.BindInfoRps

interface BindInfoView {

    fun onBindInfoResponse(response: BindInfoRps)

}
