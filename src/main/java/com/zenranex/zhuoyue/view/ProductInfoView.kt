/*
 * Callback a view implements to receive a ProductInfoRps response.
 */
package com.zenranex.zhuoyue.view

import com.zenranex.zhuoyue.model.data.response.ProductInfoRps

interface ProductInfoView {

    fun onProductInfoResponse(productInfoRps: ProductInfoRps)

}
