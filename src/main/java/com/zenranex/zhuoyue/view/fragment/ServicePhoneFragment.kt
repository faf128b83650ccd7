/*
 * Shows one fixed layout and nothing else; onCreateView inflates it with attachToRoot false,
 * leaving the fragment manager to add it to the container.
 */
package com.zenranex.zhuoyue.view.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.zenranex.zhuoyue.R

/*
* 其他方式找回密码：显示客服联系方式
* */
class ServicePhoneFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.zhuoyue_fragment_service_phone, container, false)
    }
}
