/*
 * Shows the detail of one pay record from values passed as intent extras, laid out one of two ways
 * by the type extra. A recharge record gets its money, coin conversion and pay method filled in.
 * Any other type retitles the time and coin rows and hides the group of recharge-only rows.
 */
package com.zenranex.zhuoyue.view.activity

import android.os.Bundle
import android.support.constraint.Group
import android.view.View
import android.widget.TextView
import com.zenranex.zhuoyue.R
import com.zenranex.zhuoyue.ZySDK
import com.zenranex.zhuoyue.model.data.RechargeData
import com.zenranex.zhuoyue.model.formatTime
import com.zenranex.zhuoyue.view.fragment.PayRecordFragment

class PayDetailActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.zhuoyue_activity_pay_record_detail)
        super.onCreate(savedInstanceState)
        val tvOrder = findViewById<TextView>(R.id.zhuoyue_pay_detail_tv_order)
        val tvTimeTitle = findViewById<TextView>(R.id.zhuoyue_pay_detail_tv_time_title)
        val tvTime = findViewById<TextView>(R.id.zhuoyue_pay_detail_tv_time)
        val tvMethod = findViewById<TextView>(R.id.zhuoyue_pay_detail_tv_method)
        val tvMoney = findViewById<TextView>(R.id.zhuoyue_pay_detail_tv_money)
        val tvConvertTitle = findViewById<TextView>(R.id.zhuoyue_pay_detail_tv_convert_title)
        val tvConvert = findViewById<TextView>(R.id.zhuoyue_pay_detail_tv_convert)
        val group = findViewById<Group>(R.id.zhuoyue_pay_detail_group)

        val type = intent.getIntExtra("type", PayRecordFragment.TYPE_RECHARGE)
        val order = intent.getStringExtra("order")
        // A missing time falls back to "0", so formatTime gets 0 rather than a null string.
        val time = intent.getStringExtra("time") ?: "0"
        val coin = intent.getStringExtra("coin")

        tvTime.text = formatTime(time.toLong())
        tvOrder.text = order
        if (type == PayRecordFragment.TYPE_RECHARGE) {
            // Money is divided by the coin rate with integer division, using 100 when no rate is
            // set. For example, "1050" with rate 100 shows 10.
            val money = ((intent.getStringExtra("money") ?: "0").toInt() / (ZySDK.coinRate?.rate
                ?: 100))
            val moneyFormat = resources.getString(R.string.zhuoyue_pay_detail_money)
            var format = String.format(moneyFormat, money)
            tvMoney.text = format
            val coinFormat = resources.getString(R.string.zhuoyue_pay_detail_coin)
            format = String.format(coinFormat, coin)
            tvConvert.text = format
            val method = intent.getStringExtra("payType") ?: ""
            // Any pay type other than the Alipay constant, including a missing one, is labelled
            // WeChat.
            tvMethod.text = if (method == RechargeData.PAY_TYPE_ALIPAY) "支付宝" else "微信"
        } else {
            // Consume records reuse the recharge layout, so only the row titles change.
            tvTimeTitle.text = "购买时间:"
            tvConvertTitle.text = "消费金币:"
            val coinFormat = resources.getString(R.string.zhuoyue_pay_detail_coin1)
            val format = String.format(coinFormat, coin)
            tvConvert.text = format
            group.visibility = View.GONE
        }
    }

}
