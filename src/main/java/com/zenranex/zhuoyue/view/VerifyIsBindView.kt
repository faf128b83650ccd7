/*
 * Callback a view implements to receive a VerifyIsBindRps response.
 */
package com.zenranex.zhuoyue.view

import com.zenranex.zhuoyue.model.data.response.VerifyIsBindRps

interface VerifyIsBindView {

    fun onVerifyResponse(response: VerifyIsBindRps)
}
