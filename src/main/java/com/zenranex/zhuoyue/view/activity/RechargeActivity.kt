/*
 * Lets the user top up coins so that a product price can be covered, then restarts the product
 * payment. onCreate works out a default yuan amount from the price, the coin balance and the rate.
 * The preset radio buttons and the amount field stay in step through lastChangeMoney. Pressing
 * recharge either calls mockRecharge, or sets selectPay and runs createOrder, then recharge, then
 * onRechargeResponse, which goes to Alipay or WeChat. A mock success, Alipay status 9000 or a
 * WeChat success intent calls getCoinRate; if that succeeds, the activity finishes and ZySDK.pay
 * is retried after 500 ms.
 */
package com.zenranex.zhuoyue.view.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import com.alipay.sdk.app.PayTask
import com.google.gson.Gson
import com.zenranex.core.utils.getMetaData
import com.zenranex.zhuoyue.R
import com.zenranex.zhuoyue.ZySDK
import com.zenranex.zhuoyue.model.ClickProxy
import com.zenranex.zhuoyue.model.WX_APP_ID_KEY
import com.zenranex.zhuoyue.model.WX_PARTNER_ID_KEY
import com.zenranex.zhuoyue.model.baseDecode
import com.zenranex.zhuoyue.model.responseToast
import com.zenranex.zhuoyue.model.zyLog
import com.zenranex.zhuoyue.model.data.request.RechargeReq
import com.zenranex.zhuoyue.model.data.response.CoinRateRps
import com.zenranex.zhuoyue.model.data.response.CreateOrderRps
import com.zenranex.zhuoyue.model.data.response.MockRechargeRps
import com.zenranex.zhuoyue.model.data.response.ProductInfoRps
import com.zenranex.zhuoyue.model.data.response.RechargeRps
import com.zenranex.zhuoyue.view.CoinRateView
import com.zenranex.zhuoyue.view.CreateOrderView
import com.zenranex.zhuoyue.view.MockRechargeView
import com.zenranex.zhuoyue.view.RechargeView
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * Acts as the listener for its own views and as the callback view for four presenter requests, so
 * every request result comes back to one of its on…Response methods.
 */
class RechargeActivity : BaseActivity(), View.OnClickListener, TextWatcher,
        RechargeView, CreateOrderView, MockRechargeView, CoinRateView,
        RadioGroup.OnCheckedChangeListener {

    companion object {

        /**
         * These channel codes pick how onRechargeResponse handles the result, and they are also
         * sent to the server as strings in recharge.
         */
        const val ALIPAY_CHANNEL = 11
        const val WECHAT_CHANNEL = 41
    }

    private lateinit var ivRight: ImageView
    private lateinit var tvMoney: TextView
    private lateinit var etMoney: EditText
    private lateinit var rgRechargeMoney: RadioGroup
    private lateinit var rgPayMethod: RadioGroup
    private lateinit var svRechargeMoney: HorizontalScrollView
    private val gson: Gson by lazy {
        Gson()
    }
    /**
     * Comes from the launching intent and is handed back unchanged to ZySDK.pay once the top-up
     * succeeds.
     */
    private var productOrder: String = ""
    /**
     * Stays -1 until the recharge click sets it; recharge and onRechargeResponse both read it, so
     * it must be set before createOrder is sent.
     */
    private var selectPay: Int = -1
    /**
     * Stops the loop between the field and the radio group: setText fires afterTextChanged, which
     * checks a radio button, which fires onCheckedChanged, which calls setText again.
     */
    private var lastChangeMoney: Int = -1
    /**
     * Read once when the activity is built; a missing rate falls back to 100 coins per yuan.
     */
    private var coin: Int = ZySDK.coinRate?.coin ?: 0
    private var rate: Int = ZySDK.coinRate?.rate ?: 100

    /**
     * Also read in reverse in afterTextChanged, so that a typed amount equal to a preset checks
     * that preset's button.
     */
    private val id2money = mapOf(R.id.zhuoyue_recharge_rb_10yuan to 10,
            R.id.zhuoyue_recharge_rb_30yuan to 30,
            R.id.zhuoyue_recharge_rb_100yuan to 100,
            R.id.zhuoyue_recharge_rb_500yuan to 500,
            R.id.zhuoyue_recharge_rb_1000yuan to 1000,
            R.id.zhuoyue_recharge_rb_2000yuan to 2000
    )
    private val id2PayMethod = mapOf(R.id.zhuoyue_recharge_rb_wx to WECHAT_CHANNEL,
            R.id.zhuoyue_recharge_rb_ali to ALIPAY_CHANNEL)

    private val maxMoney: Int = 2000

    private var productInfo: ProductInfoRps = ProductInfoRps.CREATOR.create()


    override fun onCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.zhuoyue_activity_recharge2)
        super.onCreate(savedInstanceState)
        ivRight = findViewById(R.id.zhuoyue_iv_recharge_right)
        val tvAccount: TextView = findViewById(R.id.zhuoyue_recharge_tv_account)
        val tvCoin: TextView = findViewById(R.id.zhuoyue_recharge_tv_coin)
        tvMoney = findViewById(R.id.zhuoyue_recharge_tv_money)
        etMoney = findViewById(R.id.zhuoyue_recharge_et_money)
        val ivRecharge: Button = findViewById(R.id.zhuoyue_recharge_btn)
        rgRechargeMoney = findViewById(R.id.zhuoyue_recharge_rg_money)
        rgPayMethod = findViewById(R.id.zhuoyue_recharge_rg_pay)
        svRechargeMoney = findViewById(R.id.zhuoyue_recharge_sv_money)
        ivRight.setOnClickListener(ClickProxy(this))
        ivRecharge.setOnClickListener(ClickProxy(this))
        etMoney.addTextChangedListener(this)
        rgRechargeMoney.setOnCheckedChangeListener(this)

        productOrder = intent.getStringExtra("productOrder") ?: ""
        val productInfoRps: ProductInfoRps? = intent.getParcelableExtra("productInfo")
        if (productInfoRps != null) {
            productInfo = productInfoRps

        } else {
            productInfo = ProductInfoRps.CREATOR.create()
        }
        // Integer division drops any remainder: with price 650, coin 100 and rate 100 the result
        // is 550 / 100 = 5. A balance above the price gives a negative amount.
        val money = (productInfo.productprice.toInt() - coin) / rate
        updateRechargeMoney(money)
        // setText here already runs afterTextChanged, which can check a matching preset button.
        etMoney.setText(money.toString())

        val loginRps = ZySDK.loginUser
        loginRps?.run {
            tvAccount.text = this.realaccountname
        }
        val moneyText = String.format(resources.getString(R.string.zhuoyue_pay_money), coin.toString())
        tvCoin.text = moneyText

        val disablePay: List<String>? = ZySDK.initData?.settings?.disablePay
        showPayByConfig(disablePay)
    }

    private fun showPayByConfig(disablePay: List<String>?) {
        // In mock mode the picker, the field and the pay method are hidden, but etMoney still
        // holds the amount computed in onCreate, and the click reads it.
        if (ZySDK.mockRecharge) {//只支持模拟充值
            svRechargeMoney.visibility = View.GONE
            etMoney.visibility = View.GONE
            rgPayMethod.visibility = View.GONE
        } else if (disablePay != null) {
            val rbWx : RadioButton = findViewById(R.id.zhuoyue_recharge_rb_wx)
            val rbAli : RadioButton = findViewById(R.id.zhuoyue_recharge_rb_ali)
            // Each disabled channel hides its button and checks the other one. If both are listed,
            // both buttons are hidden and the check set by the later entry stays.
            for (pay in disablePay) {
                when(pay) {
                    "weixin" -> {
                        rbWx.visibility = View.GONE
                        rbAli.isChecked = true
                    }
                    "zhifubao" -> {
                        rbAli.visibility = View.GONE
                        rbWx.isChecked = true
                    }
                }
            }
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.zhuoyue_iv_recharge_right -> {
                // The constructor that takes a style resource is used only when the API level is
                // above Lollipop.
                val menu = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                    PopupMenu(this, v, 0, 0, R.style.Zhuoyue_PopupMenu)
                } else {
                    PopupMenu(this, v, 0)
                }
                menu.inflate(R.menu.pop_menu)
                menu.setOnMenuItemClickListener {
                    when (it.itemId) {
                        R.id.zhuoyue_menu_consume -> {
                            val intent = Intent(this, PayRecordActivity::class.java)
                            intent.putExtra("title", "支付记录")
                            this.startActivity(intent)
                        }
                        R.id.zhuoyue_menu_help -> {
                            val intent = Intent(this, PayHelpActivity::class.java)
                            intent.putExtra("title", "支付帮助")
                            this.startActivity(intent)
                        }
                    }
                    true
                }
                menu.show()
            }
            R.id.zhuoyue_recharge_btn -> {
                val money = etMoney.text.toString()
                // An empty field shows a toast and sends no request.
                if (TextUtils.isEmpty(money)) {
                    Toast.makeText(this, R.string.zhuoyue_title_80, Toast.LENGTH_SHORT).show()
                    return
                }
                if (ZySDK.mockRecharge) {
                    var finalMoney = money.toInt()
                    // Mock recharge sends coins rather than yuan: 5 yuan at rate 100 sends "500".
                    finalMoney *= rate
                    ZySDK.httpPresenter?.mockRecharge(finalMoney.toString(), this)
                } else {
                    // If no pay button is checked, the code falls back to the Alipay channel.
                    selectPay = id2PayMethod[rgPayMethod.checkedRadioButtonId] ?: ALIPAY_CHANNEL
                    ZySDK.httpPresenter?.createOrder(this)
                }
                // Each response callback dismisses this dialog, except a successful createOrder,
                // which keeps it showing through recharge.
                progressDialog.show()
            }
        }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        println()
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        println()
    }

    override fun afterTextChanged(s: Editable) {
        val moneyStr = s.toString()
        if (!TextUtils.isEmpty(moneyStr)) {
            var money = moneyStr.toInt()
            // Typing 3000 rewrites the field to 2000. That setText runs this method again with
            // 2000, which matches the top preset.
            if (money > maxMoney) {
                etMoney.setText(maxMoney.toString())
                money = maxMoney
            }
            updateRechargeMoney(money)
            for ((key, value) in id2money) {
                if (money == value) {
                    // Returning here skips checking a button that is already checked, which ends
                    // the field-to-radio loop.
                    if (lastChangeMoney == money) {
                        return
                    }
                    lastChangeMoney = money
                    val rb: RadioButton = findViewById(key)
                    rb.isChecked = true
                    break
                }
            }
        }
    }

    override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
        // An id with no preset, such as -1 after a clear, falls back to 1 yuan.
        val money = id2money[checkedId] ?: 1
        if (lastChangeMoney == money) {
            return
        }
        lastChangeMoney = money
        updateRechargeMoney(money)
        etMoney.setText(money.toString())
    }

    private fun updateRechargeMoney(money: Int) {
        // The coins come first, then the yuan: 30 yuan at rate 100 formats as 3000 and 30.
        val moneyText = String.format(
                resources.getString(R.string.zhuoyue_recharge_order),
                money * rate,
                money)
        tvMoney.text = moneyText
    }

    override fun onCreateOrderResponse(createOrderRps: CreateOrderRps) {
        // Code "1" is the success value checked in every response handler.
        if (createOrderRps.code == "1") {
            val money = etMoney.text.toString()
            recharge(money, createOrderRps.order)
        } else {
            progressDialog.dismiss()
            responseToast(this, createOrderRps.message)
        }
    }

    private fun recharge(money: String, rechargeOrder: String) {
        var finalMoney = money.toInt()
        finalMoney *= rate
        // The title is the coin total followed by the coin name, for example 500 at rate 100 with
        // 5 yuan.
        val orderTitle = "$finalMoney" + "卓越币"
        // For Alipay this default object is still serialised and sent as the WeChat parameter.
        var weixinPay: RechargeReq.WeixinPay = RechargeReq.WeixinPay.create()
        if (selectPay == WECHAT_CHANNEL) {  //微信支付
            val wxAppid: String = this.getMetaData(WX_APP_ID_KEY)
            val wxPartnerid: String = this.getMetaData(WX_PARTNER_ID_KEY)
            // The attach string joins gameid, appid and package with pipes. If appInfo is null,
            // Kotlin templates write the text "null".
            val wxAttach = "gameid=${ZySDK.appInfo?.gameId}" +
                    "|appid=${ZySDK.appInfo?.appId}" +
                    "|package=$packageName"
            weixinPay = RechargeReq.WeixinPay(wxAppid, wxPartnerid, orderTitle, orderTitle, packageName, wxAttach)
        }
        val wxPayStr = gson.toJson(weixinPay)

        ZySDK.httpPresenter?.recharge(rechargeOrder, finalMoney.toString(), selectPay.toString(), wxPayStr, this)
        progressDialog.show()
    }

    override fun onRechargeResponse(rechargeRps: RechargeRps) {
        progressDialog.dismiss()
        if (rechargeRps.code == "1") {
            when (selectPay) {
                ALIPAY_CHANNEL -> {
                    // The Alipay order string is run through baseDecode before it goes to PayTask.
                    val orderInfo: String = rechargeRps.desc.baseDecode()
                    aliPay(orderInfo)
                }
                WECHAT_CHANNEL -> wxPay(rechargeRps.weixinparam)
            }
        } else {
            responseToast(this, rechargeRps.message)
        }
    }

    /**
     * WeChat results come back as a new intent. setIntent makes this.intent hold the new extras,
     * and wxPaySuccess set to true triggers the coin refresh.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        setIntent(intent)
        zyLog("RechargeActivity onNewIntent")
        this.intent?.let {
            if (it.getBooleanExtra("wxPaySuccess", false)) {
                updateCoinRate()
            }
        }
    }

    private fun wxPay(wxParam: RechargeRps.WeixinParam) {
        // The API instance is created with the app id read through getMetaData, the same key
        // recharge uses.
        val wxapi: IWXAPI = WXAPIFactory.createWXAPI(this, getMetaData(WX_APP_ID_KEY))
        val req = PayReq()
        req.appId = wxParam.appid
        req.partnerId = wxParam.partnerid
        req.prepayId = wxParam.prepayid
        req.nonceStr = wxParam.noncestr
        req.timeStamp = wxParam.timestamp
        req.packageValue = wxParam.`package`
        req.sign = wxParam.sign
        req.extData = ""
        wxapi.sendReq(req)
    }

    private fun aliPay(orderInfo: String) {
        // payV2 blocks until the Alipay flow ends, so it runs on a worker thread and posts its
        // result map to handler.
        Thread {
            val alipay = PayTask(this)
            val result = alipay.payV2(orderInfo, true)
            val msg = Message()
            msg.obj = result
            handler.sendMessage(msg)
        }.start()
    }

    override fun onMockRechargeResponse(rechargeRps: MockRechargeRps) {
        progressDialog.dismiss()
        if (rechargeRps.code == "1") {
            updateCoinRate()
        }
        responseToast(this, rechargeRps.message)
    }

    // Receives the Alipay result posted from the payment thread
    @SuppressLint("HandlerLeak")
    private val handler = Handler(Looper.myLooper()!!) {
        val pay = it.obj as Map<*, *>
        val result = pay["result"]
        val memo = pay["memo"]
        val resultStatus = pay["resultStatus"]
        zyLog("alipay resultStatus $resultStatus result $result memo $memo")
        // Only resultStatus "9000" leads to a coin refresh; any other status is just logged.
        if (resultStatus == "9000") {
            updateCoinRate()
        }
        // Returning false lets Handler.handleMessage also receive the message.
        false
    }

    private fun updateCoinRate() {
        ZySDK.httpPresenter?.getCoinRate(this)
    }

    /**
     * Only a successful rate response closes the activity. The pay retry is posted on the current
     * looper, so it still runs 500 ms after finish.
     */
    override fun onCoinRateResponse(coinRateRps: CoinRateRps) {
        if (coinRateRps.code == "1") {
            finish()
            Handler(Looper.myLooper()!!).postDelayed({
                ZySDK.pay(productInfo.productid, productOrder)
            }, 500)
        }
    }

    /**
     * The listener receives payFailed on every destroy, including the finish that follows a
     * successful top-up.
     */
    override fun onDestroy() {
        super.onDestroy()
        ZySDK.zySDKListener?.payFailed()
    }
}
