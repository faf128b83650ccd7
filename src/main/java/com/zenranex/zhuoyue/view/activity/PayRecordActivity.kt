/*
 * Shows recharge and consume pay records as two pages of a ViewPager, with a radio group acting as
 * tabs. Each page is a PayRecordFragment told its type through the "type" argument. Paging and tab
 * taps are kept in step because each handler drives the other, with lastChangePosition stopping
 * the echo between them.
 */
package com.zenranex.zhuoyue.view.activity

import android.os.Bundle
import android.support.v4.view.ViewPager
import android.widget.RadioButton
import android.widget.RadioGroup
import com.zenranex.zhuoyue.R
import com.zenranex.zhuoyue.view.adapter.PayRecordPagerAdapter
import com.zenranex.zhuoyue.view.fragment.PayRecordFragment

class PayRecordActivity : BaseActivity(), ViewPager.OnPageChangeListener,
        RadioGroup.OnCheckedChangeListener {

    private lateinit var pager: ViewPager
    /**
     * Holds the last page index applied by either handler. Starting at -1 lets the first page or
     * check event through.
     */
    private var lastChangePosition = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.zhuoyue_activity_pay_record2)
        super.onCreate(savedInstanceState)

        pager = findViewById(R.id.zhuoyue_pay_record_view_pager)
        val group = findViewById<RadioGroup>(R.id.zhuoyue_pay_record_rg)
        group.setOnCheckedChangeListener(this)

        val rechargeFragment = PayRecordFragment().apply {
            arguments = Bundle().apply { putInt("type", PayRecordFragment.TYPE_RECHARGE) }
        }
        val consumeFragment = PayRecordFragment().apply {
            arguments = Bundle().apply { putInt("type", PayRecordFragment.TYPE_CONSUME) }
        }

        pager.adapter = PayRecordPagerAdapter(supportFragmentManager,
                arrayListOf(rechargeFragment, consumeFragment))
        pager.addOnPageChangeListener(this)
    }

    override fun onPageScrollStateChanged(state: Int) {
        System.out.println()
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        System.out.println()
    }

    override fun onPageSelected(position: Int) {
        // Checking a button here fires onCheckedChanged, which returns early because the position
        // already matches, so the pager is not set again.
        if (lastChangePosition == position) return
        lastChangePosition = position
        if (position == 0) {
            val view = findViewById<RadioButton>(R.id.zhuoyue_pay_record_rb_recharge)
            view.isChecked = true
        } else {
            val view = findViewById<RadioButton>(R.id.zhuoyue_pay_record_rb_consume)
            view.isChecked = true
        }
    }

    override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
        // Any checked id other than the recharge button maps to page 1.
        val position = if (checkedId == R.id.zhuoyue_pay_record_rb_recharge) 0 else 1
        if (lastChangePosition == position) return
        lastChangePosition = position
        pager.currentItem = position
    }

}
