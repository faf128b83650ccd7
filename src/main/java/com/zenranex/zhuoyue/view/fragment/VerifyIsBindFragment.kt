/*
 * Asks for a phone number and checks with the server whether it is bound before password reset can
 * start. A tap on the verify button sends the number through ZySDK.httpPresenter, and the result
 * comes back to onVerifyResponse through the VerifyIsBindView interface. A bound number opens
 * ResetPwdFragment with the typed number, while an unbound number or a failed response only shows
 * a toast. A tappable "其他方式" phrase in the footer text opens ServicePhoneFragment instead.
 */
package com.zenranex.zhuoyue.view.fragment

import android.os.Bundle
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.zenranex.core.SpanClickListener
import com.zenranex.core.utils.spannableString
import com.zenranex.zhuoyue.R
import com.zenranex.zhuoyue.ZySDK
import com.zenranex.zhuoyue.model.ClickProxy
import com.zenranex.zhuoyue.model.responseToast
import com.zenranex.zhuoyue.model.startFragment
import com.zenranex.zhuoyue.model.data.response.VerifyIsBindRps
import com.zenranex.zhuoyue.view.VerifyIsBindView

/*
* 验证手机号是否绑定
* */
class VerifyIsBindFragment : BaseFragment(), View.OnClickListener, VerifyIsBindView {

    /**
     * Set in onViewCreated and read again when the response arrives, so it must not be touched
     * before the view exists.
     */
    private lateinit var etMobile: EditText

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.zhuoyue_fragment_verify_isbind, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        etMobile = view.findViewById(R.id.zhuoyue_verify_isbind_et_mobile)
        val btnVerify = view.findViewById<Button>(R.id.zhuoyue_verify_isbind_btn_verify)
        val tvFind = view.findViewById<TextView>(R.id.zhuoyue_verify_isbind_tv_find)


        // The fragment's own onClick handles the tap, routed through ClickProxy.
        btnVerify.setOnClickListener(ClickProxy(this))

        //其他方式点击事件
        val otherMethod = "其他方式"
        // Puts the phrase into the string resource's placeholder; the same phrase is then passed
        // to spannableString, which colours it and calls the listener when it is tapped.
        val otherString: String = String.format(this.getString(R.string.zhuoyue_bind_title_02), otherMethod)
        tvFind.setText(otherString.spannableString(resources.getColor(R.color.zhuoyue_blue), arrayListOf(otherMethod), object : SpanClickListener {
            override fun onClick(text: String) {
                val args = Bundle()
                args.putString("title", otherMethod)
                startFragment(this@VerifyIsBindFragment, args, ServicePhoneFragment())
            }
        }))
        // Clickable spans only receive taps when the TextView uses a link movement method.
        tvFind.movementMethod = LinkMovementMethod.getInstance()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.zhuoyue_verify_isbind_btn_verify -> {
                //点击验证
                val mobile = etMobile.text.toString()

                // Only an empty field is caught here; spaces or a malformed number are sent to the
                // server as typed.
                if (TextUtils.isEmpty(mobile)) {
                    Toast.makeText(activity, R.string.zhuoyue_title_70, Toast.LENGTH_SHORT).show()
                    return
                }

                ZySDK.httpPresenter?.verifyIsBind(mobile, this)
                // The dialog stays up until onVerifyResponse dismisses it.
                progressDialog.show()
            }
        }
    }

    override fun onVerifyResponse(response: VerifyIsBindRps) {
        progressDialog.dismiss()
        // Success is the string code "1"; any other code shows the server's message.
        if (response.code == "1") {

            //跳转到重置密码页
            if (response.isbind == VerifyIsBindRps.BIND) {
                val args = Bundle()
                args.putString("title", "重置密码")
                // The number is read from the field again at response time, not from the request.
                args.putString("mobile", etMobile.text.toString())
                startFragment(this, args, ResetPwdFragment())
            } else {
                Toast.makeText(activity, R.string.zhuoyue_title_75, Toast.LENGTH_SHORT).show()
            }
        } else {
            responseToast(activity, response.message)
        }
    }
}
