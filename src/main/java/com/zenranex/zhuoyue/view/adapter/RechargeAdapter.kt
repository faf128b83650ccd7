/*
 * Shows recharge records in a list whose footer rows are handled by FooterAdapter. The adapter
 * inflates one RecordHolder layout per row and binds each entry of list into it, cast to
 * RechargeData. Each holder turns a record into a pay-method label and icon, a formatted time and
 * an amount scaled by the SDK coin rate. Row clicks go to the owning PayRecordFragment.
 */
package com.zenranex.zhuoyue.view.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.zenranex.zhuoyue.R
import com.zenranex.zhuoyue.ZySDK
import com.zenranex.zhuoyue.model.ClickProxy
import com.zenranex.zhuoyue.model.formatTime
import com.zenranex.zhuoyue.model.data.BasePayData
import com.zenranex.zhuoyue.model.data.RechargeData
import com.zenranex.zhuoyue.view.fragment.PayRecordFragment

internal class RechargeAdapter(val list: List<BasePayData>, val fragment: PayRecordFragment):FooterAdapter() {

    override fun onCreateDataViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        return RecordHolder(LayoutInflater.from(parent?.context).inflate(R.layout.zhuoyue_holder_recharge_record, parent, false),fragment)
    }

    /**
     * Every entry in list must be a RechargeData; any other BasePayData subtype fails this cast
     * with ClassCastException.
     */
    override fun onBindDataViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        (holder as RecordHolder).bindData(list[position] as RechargeData)
    }

    override fun getDataItemCount(): Int = list.size

    override fun getDataItemViewType(position: Int): Int = VIEW_TYPE_DATA

    class RecordHolder(val view: View, val fragment: PayRecordFragment):RecyclerView.ViewHolder(view){
        private var record:RechargeData? = null
        private val tvPayWay: TextView = view.findViewById(R.id.zhuoyue_recharge_record_item_tv_pay_method)
        private val tvPayTime: TextView = view.findViewById(R.id.zhuoyue_recharge_record_item_tv_pay_time)
        private val tvPayMoney: TextView = view.findViewById(R.id.zhuoyue_recharge_record_item_tv_pay_money)
        private val ivPayType: ImageView = view.findViewById(R.id.zhuoyue_recharge_record_item_iv_pay_method)

        /**
         * The listener is attached once and reads record only when clicked, so a recycled holder
         * reports whatever it was last bound to, and a click before any bind does nothing.
         */
        init {
            view.setOnClickListener(ClickProxy { record?.let { fragment.onItemClick(it) }})
        }

        fun bindData(record: RechargeData){
            this.record = record
            // Any paytype other than the Alipay constant is shown as WeChat, here and for the icon
            // below.
            tvPayWay.text = if (record.paytype == RechargeData.PAY_TYPE_ALIPAY) "支付宝" else "微信"
            tvPayTime.text = formatTime(record.date.toLong())
            // Integer division by the coin rate, or by 100 when ZySDK.coinRate is null: money 1050
            // at rate 100 gives 10, with the remainder dropped.
            val rechargeMoney = record.money.toInt()/(ZySDK.coinRate?.rate ?:100)
            tvPayMoney.text = String.format(view.resources.getString(R.string.zhuoyue_adapter_money),rechargeMoney)
            val iconId = if(record.paytype == RechargeData.PAY_TYPE_ALIPAY) R.mipmap.zhuoyue_alipay_icon2 else R.mipmap.zhuoyue_wxpay_icon2
            ivPayType.setImageResource(iconId)
        }
    }
}
