/*
 * Pages a fixed list of fragments, one per position; FragmentPagerAdapter keeps created fragments
 * in its FragmentManager.
 */
package com.zenranex.zhuoyue.view.adapter

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter

internal class PayRecordPagerAdapter(fragmentManager: FragmentManager, private val list: List<Fragment>) : FragmentPagerAdapter(fragmentManager) {

    override fun getItem(position: Int): Fragment = list[position]

    override fun getCount(): Int = list.size

}
