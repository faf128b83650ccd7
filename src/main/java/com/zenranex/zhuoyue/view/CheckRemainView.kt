/*
 * Callback a view implements to receive a CheckRemainRps response.
 */
package com.zenranex.zhuoyue.view

import com.zenranex.zhuoyue.model.data.response.CheckRemainRps

interface CheckRemainView {

    fun onCheckRemainResponse(response: CheckRemainRps)
}
