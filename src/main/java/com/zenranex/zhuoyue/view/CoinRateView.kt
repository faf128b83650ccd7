/*
 * Callback a view implements to receive a CoinRateRps response.
 */
package com.zenranex.zhuoyue.view

import com.zenranex.zhuoyue.model.data.response.CoinRateRps

interface CoinRateView {

    fun onCoinRateResponse(coinRateRps: CoinRateRps)

}
