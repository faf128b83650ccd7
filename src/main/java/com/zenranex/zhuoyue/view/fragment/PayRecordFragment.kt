/*
 * Shows a paged list of recharge or consume records, chosen by the "type" argument, and opens
 * PayDetailActivity for a tapped record. The first page is requested when the view is created.
 * Later pages come from the recycler's load-more callback, and pull-to-refresh starts again at
 * page 0. Both record responses go through onRecordRps, which fills dataList, switches load-more
 * on or off and advances page. A refresh is refused while load-more is running, and load-more is
 * refused while a refresh is running.
 */
package com.zenranex.zhuoyue.view.fragment

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import com.zenranex.core.http.response.BaseResponse
import com.zenranex.zhuoyue.R
import com.zenranex.zhuoyue.ZySDK
import com.zenranex.zhuoyue.model.data.BasePayData
import com.zenranex.zhuoyue.model.data.RechargeData
import com.zenranex.zhuoyue.model.data.response.ConsumeRecordRps
import com.zenranex.zhuoyue.model.data.response.RechargeRecordRps
import com.zenranex.zhuoyue.model.responseToast
import com.zenranex.zhuoyue.view.ConsumeRecordView
import com.zenranex.zhuoyue.view.RechargeRecordView
import com.zenranex.zhuoyue.view.activity.PayDetailActivity
import com.zenranex.zhuoyue.view.adapter.ConsumeAdapter
import com.zenranex.zhuoyue.view.adapter.FooterAdapter
import com.zenranex.zhuoyue.view.adapter.RechargeAdapter
import com.zenranex.zhuoyue.view.widget.FooterRecyclerView

class PayRecordFragment : Fragment(),
    FooterRecyclerView.OnLoadMoreListener,
    SwipeRefreshLayout.OnRefreshListener,
    RechargeRecordView, ConsumeRecordView {
    /**
     * PAGE_SIZE is both the row count asked for and the limit used to decide whether more pages
     * exist; the TYPE values must match the "type" int in the arguments.
     */
    companion object {
        const val PAGE_SIZE = 30
        const val TYPE_RECHARGE = 0
        const val TYPE_CONSUME = 1
    }

    private lateinit var progressBar: ProgressBar
    private lateinit var swipeLayout: SwipeRefreshLayout
    private lateinit var recyclerView: FooterRecyclerView
    private lateinit var recordAdapter: FooterAdapter

    private var type = TYPE_RECHARGE
    /**
     * Zero-based index of the next page to request: only a successful response advances it, and a
     * refresh sets it back to 0.
     */
    private var page = 0
    /**
     * This list is handed to the adapter below; onRecordRps changes it in place and then notifies
     * the adapter.
     */
    private val dataList = ArrayList<BasePayData>()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.zhuoyue_fragment_pay_record, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // With no arguments this falls back to recharge, and a Bundle without the key gives
        // getInt's default 0, which is also TYPE_RECHARGE.
        type = arguments?.getInt("type") ?: TYPE_RECHARGE

        swipeLayout = view.findViewById(R.id.zhuoyue_pay_record_swipe)
        progressBar = view.findViewById(R.id.zhuoyue_pay_record_progress_bar)
        recyclerView = view.findViewById<FooterRecyclerView>(R.id.zhuoyue_pay_record_recycler).apply {
            layoutManager = LinearLayoutManager(this@PayRecordFragment.context)
            setOnLoadMoreListener(this@PayRecordFragment)
        }

        swipeLayout.setOnRefreshListener(this)
        swipeLayout.setColorSchemeColors(resources.getColor(R.color.zhuoyue_blue))

        // The adapter kind must match type, because onRecordRps casts each response by the same
        // type.
        recordAdapter = if (type == TYPE_RECHARGE) {
            RechargeAdapter(dataList, this)
        } else {
            ConsumeAdapter(dataList, this)
        }
        recyclerView.adapter = recordAdapter

        getRecordData()
    }

    private fun getRecordData() {
        if (type == TYPE_RECHARGE) {
            ZySDK.httpPresenter?.rechargeRecord(
                page, PAGE_SIZE, this
            )
        } else {
            ZySDK.httpPresenter?.consumeRecord(
                page, PAGE_SIZE, this
            )
        }
    }

    /**
     * For recharge the item is cast to RechargeData, and only that type sends money and payType;
     * the recharge branch of the title block puts those two extras as a side effect.
     */
    fun onItemClick(payData: BasePayData) {
        val intent = Intent(activity, PayDetailActivity::class.java)
        intent.putExtra("title", if (type == TYPE_RECHARGE) {
            val data = payData as RechargeData
            intent.putExtra("money", data.money)
            intent.putExtra("payType", data.paytype)
            "充值明细"
        } else "消费明细")
        intent.putExtra("type", type)
        intent.putExtra("order", payData.orderid)
        intent.putExtra("time", payData.date)
        intent.putExtra("coin", payData.coin)
        startActivity(intent)
    }

    override fun loadMore() {
        // Load-more sends nothing while a pull-to-refresh is running, and is open again after it.
        if (swipeLayout.isRefreshing) {
            recyclerView.isLoading = false
            return
        }
        getRecordData()
    }

    override fun onRefresh() {
        if (recyclerView.isLoading) {
            swipeLayout.isRefreshing = false
            return
        }
        // Because page is 0, the next successful response clears the list before adding rows, so a
        // failed refresh leaves the old rows in place.
        page = 0
        getRecordData()
    }

    override fun onRechargeRecordResponse(response: RechargeRecordRps) {
        onRecordRps(response)
    }

    override fun onConsumeRecordResponse(response: ConsumeRecordRps) {
        onRecordRps(response)
    }

    private fun onRecordRps(response: BaseResponse) {
        progressBar.visibility = View.GONE

        // Only code "1" counts as success. Otherwise the server message is toasted, the list is
        // left as it was, and the refresh spinner and loading flag are reset for another try.
        if (response.code == "1") {
            if (page == 0) {
                dataList.clear()
            }
            // This is read after the possible clear: it is 0 on page 0 and is the first new row's
            // position on later pages.
            val currentSize = dataList.size

            val data = if (type == TYPE_RECHARGE) {
                (response as RechargeRecordRps).info
            } else {
                (response as ConsumeRecordRps).info
            }
            dataList.addAll(data)

            // A short page is taken as the last one: 30 rows keep load-more on and 12 turn it off;
            // if the last page has exactly 30 rows, one more request runs and returns fewer.
            if (data.size < PAGE_SIZE) {
                recyclerView.enableLoadMore(false)
            } else {
                recyclerView.enableLoadMore(true)
            }
            // Example: page 0 returns 30 rows, the whole list is redrawn and page becomes 1; page
            // 1 then returns 12, notifyItemRangeInserted(30, 12) runs and page becomes 2.
            if (page == 0) {
                swipeLayout.isRefreshing = false
                recordAdapter.notifyDataSetChanged()
            } else {
                recyclerView.isLoading = false
                recordAdapter.notifyItemRangeInserted(currentSize, data.size)
            }
            page++
        } else {
            // page is not advanced here, so the next try asks for the same page again.
            swipeLayout.isRefreshing = false
            recyclerView.isLoading = false
            responseToast(activity, response.message)
        }
    }
}
