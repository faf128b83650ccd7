/*
 * Callback a view implements to receive a VerifyIdCardRps response.
 */
package com.zenranex.zhuoyue.view

import com.zenranex.zhuoyue.model.data.response.VerifyIdCardRps

interface VerifyIdCardView {

    fun onVerifyIdCardResponse(response: VerifyIdCardRps)

}
