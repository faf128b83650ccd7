/*
 * Callback a view implements to receive a ThirdUrlRps response.
 */
package com.zenranex.zhuoyue.view

import com.zenranex.zhuoyue.model.data.response.ThirdUrlRps

interface ThirdUrlView {

    fun onThirdUrlResponse(response: ThirdUrlRps)
}
