/*
 * RecyclerView that asks a listener for more data when scrolling stops with the last item fully in
 * view. Loading must first be switched on with enableLoadMore, which also tells the FooterAdapter
 * to show or hide its footer. isLoading blocks repeat requests until it is cleared.
 */
package com.zenranex.zhuoyue.view.widget

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import com.zenranex.zhuoyue.view.adapter.FooterAdapter

/*
* 支持footer RecyclerView
* */
class FooterRecyclerView : RecyclerView {

    constructor(context: Context) : super(context) {
        initListener()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initListener()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        initListener()
    }

    private var enableLoad = false
    private fun initListener() {
        addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // 只有LinearLayoutManager才有查找第一个和最后一个可见view位置的方法
                if (newState == RecyclerView.SCROLL_STATE_IDLE && enableLoad) {

                    // Throws if the layout manager is anything other than a LinearLayoutManager.
                    val layoutManager = recyclerView.layoutManager as LinearLayoutManager

                    //获取最后一个可见view的位置
                    val lastVisibleItemPosition = layoutManager.findLastCompletelyVisibleItemPosition()

                    val adapter = recyclerView.adapter ?: return
                    // The last item's position is itemCount minus one, so with 20 items this
                    // matches when position 19 is fully visible.
                    if (lastVisibleItemPosition == adapter.itemCount - 1) {
                        // Nothing here clears the flag, so no further loadMore call happens until
                        // it is set back to false.
                        if (isLoading) {
                            return
                        }
                        isLoading = true
                        this@FooterRecyclerView.onLoadMoreListener?.loadMore()
                    }
                }
            }
        })
    }


    /**
     * Internal, so code in the same module can reset it after a load finishes.
     */
    internal var isLoading = false
    private var onLoadMoreListener: OnLoadMoreListener? = null
    //开启加载更多
    fun enableLoadMore(loading: Boolean) {
        // The cast fails unless a FooterAdapter is already set, so the adapter must be attached
        // before this call.
        enableLoad = loading
        (adapter as FooterAdapter).showLoadMore(loading)
    }

    //加载更多监听
    fun setOnLoadMoreListener(onLoadMoreListener: OnLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener
    }

    //加载更多监听
    interface OnLoadMoreListener {
        fun loadMore()// 加载更多数据
    }

}
