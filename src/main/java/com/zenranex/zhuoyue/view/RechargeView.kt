/*
 * Callback a view implements to receive a RechargeRps response.
 */
package com.zenranex.zhuoyue.view

import com.zenranex.zhuoyue.model.data.response.RechargeRps

interface RechargeView {

    fun onRechargeResponse(rechargeRps: RechargeRps)
}
