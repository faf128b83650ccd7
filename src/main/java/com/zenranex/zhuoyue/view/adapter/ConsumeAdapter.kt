/*
 * Shows consumption records in a RecyclerView list with a load-more footer inherited from
 * FooterAdapter. Every data row is the same view type. Each holder binds one ConsumeData,
 * converting its coin count into a money figure using ZySDK's coin rate. Taps on a row go back to
 * the owning PayRecordFragment with that row's record.
 */
package com.zenranex.zhuoyue.view.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.zenranex.zhuoyue.R
import com.zenranex.zhuoyue.ZySDK
import com.zenranex.zhuoyue.model.ClickProxy
import com.zenranex.zhuoyue.model.formatTime
import com.zenranex.zhuoyue.model.data.BasePayData
import com.zenranex.zhuoyue.model.data.ConsumeData
import com.zenranex.zhuoyue.view.fragment.PayRecordFragment

/**
 * Items are cast to ConsumeData when bound, so any other BasePayData subtype in list throws
 * ClassCastException.
 */
internal class ConsumeAdapter(val list: List<BasePayData>, val fragment: PayRecordFragment) : FooterAdapter() {

    override fun onCreateDataViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        // attachToRoot is false because RecyclerView adds the row view itself.
        val view = LayoutInflater.from(parent?.context).inflate(R.layout.zhuoyue_holder_consume_record, parent, false)
        return RecordHolder(view, fragment)
    }

    override fun onBindDataViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        (holder as RecordHolder).bindData(list[position] as ConsumeData)
    }

    override fun getDataItemCount(): Int {
        return list.size
    }

    override fun getDataItemViewType(position: Int): Int {
        return VIEW_TYPE_DATA
    }

    /**
     * The holder keeps the record it last bound, so one click listener installed at construction
     * can report whichever record the recycled view shows now.
     */
    class RecordHolder(val view: View, val fragment: PayRecordFragment) : RecyclerView.ViewHolder(view) {

        private var record: ConsumeData? = null

        private val tvPayTitle: TextView = view.findViewById(R.id.zhuoyue_consume_record_item_tv_pay_title)
        private val tvPayTime: TextView = view.findViewById(R.id.zhuoyue_consume_record_item_tv_pay_time)
        private val tvPayCoin: TextView = view.findViewById(R.id.zhuoyue_consume_record_item_tv_pay_coin)

        init {
            view.setOnClickListener(ClickProxy {
                // A click that arrives before the first bind finds record null and does nothing.
                record?.let {
                    fragment.onItemClick(it)
                }
            })
        }

        fun bindData(record: ConsumeData) {
            this.record = record
            // Integer division by the coin rate. toInt throws on a non-numeric coin string.
            val money = record.coin.toInt() / (ZySDK.coinRate?.rate ?: 100)
            // With coin "250" and no coin rate set, money is 250 / 100 = 2, and the remainder is
            // dropped.
            tvPayTitle.text = String.format(view.resources.getString(R.string.zhuoyue_consume_title), money, record.pnum)
            // toLong throws NumberFormatException if date is not a numeric string.
            tvPayTime.text = formatTime(record.date.toLong())
            tvPayCoin.text = String.format(view.resources.getString(R.string.zhuoyue_consume_coin), record.coin)
        }
    }
}
