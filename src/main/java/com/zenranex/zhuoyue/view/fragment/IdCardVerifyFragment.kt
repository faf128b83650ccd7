/*
 * Collects a name and an identity-card number and sends them for verification through the SDK's
 * HTTP presenter. The result comes back through the VerifyIdCardView callback. A progress dialog
 * is shown when the request goes out and dismissed when the response arrives. A successful
 * response closes the host activity and reports the stored login user as logged in.
 */
package com.zenranex.zhuoyue.view.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import com.zenranex.zhuoyue.R
import com.zenranex.zhuoyue.ZySDK
import com.zenranex.zhuoyue.model.ClickProxy
import com.zenranex.zhuoyue.model.data.response.VerifyIdCardRps
import com.zenranex.zhuoyue.model.responseToast
import com.zenranex.zhuoyue.view.VerifyIdCardView

class IdCardVerifyFragment : BaseFragment(), VerifyIdCardView {

    private lateinit var etNumber: EditText
    private lateinit var etName: EditText
    private lateinit var btnVerify: Button

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.zhuoyue_fragment_idcard_verify, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        etNumber = view.findViewById(R.id.zhuoyue_idcard_verify_et_idcard_number)
        etName = view.findViewById(R.id.zhuoyue_idcard_verify_et_idcard_name)
        btnVerify = view.findViewById(R.id.zhuoyue_idcard_verify_btn_verify)
        // The name is checked before the number, so with both fields empty only the name prompt
        // appears. An empty field returns before any request is made.
        btnVerify.setOnClickListener(ClickProxy {
            val userName = etName.text.toString()
            if (userName.isEmpty()) {
                Toast.makeText(activity, R.string.zhuoyue_title_67, Toast.LENGTH_SHORT).show()
                return@ClickProxy
            }
            val userCard = etNumber.text.toString()
            if (userCard.isEmpty()) {
                Toast.makeText(activity, R.string.zhuoyue_title_68, Toast.LENGTH_SHORT).show()
                return@ClickProxy
            }
            ZySDK.httpPresenter?.verifyIDCard(userName, userCard, this)
            progressDialog.show()
        })
    }

    override fun onVerifyIdCardResponse(response: VerifyIdCardRps) {
        progressDialog.dismiss()
        // Only the code "1" closes the activity and reports the stored login user. When loginUser
        // is null the activity still closes, but no login success is reported.
        if (response.code == "1") {
            activity?.finish()

            val user = ZySDK.loginUser
            if (user != null) {
                ZySDK.onLoginSuccess(user)
            }
        }
        // The server message is shown for success and failure alike.
        responseToast(activity, response.message)
    }
}
