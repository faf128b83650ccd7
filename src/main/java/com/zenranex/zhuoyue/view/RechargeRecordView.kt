/*
 * Callback a view implements to receive a RechargeRecordRps response.
 */
package com.zenranex.zhuoyue.view

import com.zenranex.zhuoyue.model.data.response.RechargeRecordRps

interface RechargeRecordView {

    fun onRechargeRecordResponse(response: RechargeRecordRps)
}
