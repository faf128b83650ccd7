/*
 * Callback a view implements to receive a CreateOrderRps response.
 */
package com.zenranex.zhuoyue.view

import com.zenranex.zhuoyue.model.data.response.CreateOrderRps

interface CreateOrderView {

    fun onCreateOrderResponse(createOrderRps: CreateOrderRps)
}
