/*
 * Holds a recharge's money and pay type, plus inherited coin, date and order id.
 */
package com.zenranex.zhuoyue.model.data

/**
 * 充值数据
 */
data class RechargeData(
    val money: String,
    val paytype: String
) : BasePayData() {

    companion object {
        const val PAY_TYPE_WECHAT = "13"
        const val PAY_TYPE_ALIPAY = "1"
    }
}
