/*
 * Callback a view implements to receive a MockRechargeRps response.
 */
package com.zenranex.zhuoyue.view

import com.zenranex.zhuoyue.model.data.response.MockRechargeRps

interface MockRechargeView {

    fun onMockRechargeResponse(rechargeRps: MockRechargeRps)
}
