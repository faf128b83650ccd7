/*
 * Callback a view implements to receive a ProductBuyRps response.
 */
package com.zenranex.zhuoyue.view

import com.zenranex.zhuoyue.model.data.response.ProductBuyRps

interface ProductBuyView {

    fun onProductBuyResponse(productBuyRps: ProductBuyRps)

}
