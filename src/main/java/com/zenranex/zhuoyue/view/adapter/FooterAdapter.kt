/*
 * Adds one footer row after the data rows of a RecyclerView adapter and leaves the data rows to
 * subclasses through four abstract hooks. The footer always occupies position getDataItemCount().
 * For example, with 5 data items the count is 6 and position 5 is the footer. With no data the
 * list holds only the footer at position 0. showLoadMore only decides whether the footer is
 * visible or gone.
 */
package com.zenranex.zhuoyue.view.adapter

import android.support.v7.widget.RecyclerView
import android.support.v7.widget.RecyclerView.ViewHolder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.zenranex.zhuoyue.R

internal abstract class FooterAdapter : RecyclerView.Adapter<ViewHolder>() {

    companion object {

        const val VIEW_TYPE_DATA = 0
        const val VIEW_TYPE_FOOTER = 1
    }

    /**
     * Read only when the footer is bound. Changing it without a notify call takes effect the next
     * time the footer rebinds.
     */
    private var show: Boolean = false

    fun showLoadMore(show: Boolean) {
        this.show = show
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Subclasses must not return VIEW_TYPE_FOOTER from getDataItemViewType, or a data row
        // would be given a FooterHolder.
        return if (VIEW_TYPE_FOOTER == viewType) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.zhuoyue_holder_footer, parent, false)
            FooterHolder(view)
        } else {
            onCreateDataViewHolder(parent, viewType)
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The footer position is matched by index, so the cast holds only because getItemViewType
        // sends that same index to FooterHolder.
        if (position == getDataItemCount()) {
            (holder as FooterHolder).itemView.visibility = if (show) View.VISIBLE else View.GONE
        } else {
            onBindDataViewHolder(holder, position)
        }
    }

    override fun getItemCount(): Int {
        // The extra 1 is the footer row, which is counted even when it is hidden.
        return getDataItemCount() + 1
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == getDataItemCount()) {
            VIEW_TYPE_FOOTER
        } else {
            getDataItemViewType(position)
        }
    }

    /*****************************抽象方法******************************/

    protected abstract fun onCreateDataViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder

    /**
     * Receives only positions below getDataItemCount(), and these match the subclass's own data
     * indices.
     */
    protected abstract fun onBindDataViewHolder(holder: ViewHolder?, position: Int)

    protected abstract fun getDataItemCount(): Int

    protected abstract fun getDataItemViewType(position: Int): Int

    /*****************************类定义******************************/

    class FooterHolder(view: View) : ViewHolder(view)
}
