/*
 * Callback a view implements to receive a ConsumeRecordRps response.
 */
package com.zenranex.zhuoyue.view

import com.zenranex.zhuoyue.model.data.response.ConsumeRecordRps

interface ConsumeRecordView {

    fun onConsumeRecordResponse(response: ConsumeRecordRps)
}
