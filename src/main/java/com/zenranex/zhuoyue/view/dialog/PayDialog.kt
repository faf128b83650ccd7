/*
 * Shows a non-cancelable purchase dialog for one product and chains requests through its view
 * callbacks. If no coin rate is cached, the rate is fetched first, then product info. The balance
 * is compared with the price to switch the buy button between recharging and buying. One progress
 * dialog is shown in onCreate and dismissed wherever the chain stops. Closing reports payFailed. A
 * successful purchase reports paySuccess and refreshes the balance.
 */
package com.zenranex.zhuoyue.view.dialog

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.zenranex.core.utils.createProgressDialog
import com.zenranex.zhuoyue.R
import com.zenranex.zhuoyue.ZySDK
import com.zenranex.zhuoyue.model.responseToast
import com.zenranex.zhuoyue.model.data.response.CoinRateRps
import com.zenranex.zhuoyue.model.data.response.ProductBuyRps
import com.zenranex.zhuoyue.model.data.response.ProductInfoRps
import com.zenranex.zhuoyue.view.CoinRateView
import com.zenranex.zhuoyue.view.ProductBuyView
import com.zenranex.zhuoyue.view.ProductInfoView
import com.zenranex.zhuoyue.view.activity.RechargeActivity

class PayDialog(
  val productId: String,
  private val productOrder: String,
  private val activity: Activity
) : AlertDialog(activity, R.style.Style_ZyDialog), CoinRateView, ProductInfoView, View.OnClickListener,
  ProductBuyView {
  private val progressDialog = createProgressDialog(activity)
  /**
   * Stays null until a product-info response with code "1"; it is sent to the recharge screen and
   * supplies the id for the purchase request.
   */
  private var productInfo: ProductInfoRps? = null

  private lateinit var tvCoin: TextView
  private lateinit var tvProduct: TextView
  private lateinit var tvMoney: TextView
  private lateinit var btnBuy: Button
  private lateinit var tvRechargeTip: TextView

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val view = LayoutInflater.from(activity).inflate(R.layout.zhuoyue_dialog_pay, FrameLayout(activity))
    setContentView(view)
    window?.setWindowAnimations(R.style.Animation_Dialog_Zhuoyue_Center)
    setCancelable(false)

    val tvAccount = view.findViewById<TextView>(R.id.zhuoyue_pay_tv_account)
    tvCoin = view.findViewById(R.id.zhuoyue_pay_tv_coin)
    tvProduct = view.findViewById(R.id.zhuoyue_pay_tv_product)
    tvMoney = view.findViewById(R.id.zhuoyue_pay_tv_money)
    btnBuy = view.findViewById(R.id.zhuoyue_pay_btn_buy)
    val ivClose = view.findViewById<ImageView>(R.id.zhuoyue_pay_iv_close)
    tvRechargeTip = view.findViewById(R.id.zhuoyue_pay_tv_recharge_tip)
    btnBuy.setOnClickListener(this)
    ivClose.setOnClickListener(this)

    val loginResponse = ZySDK.loginUser
    tvAccount.text = loginResponse?.realaccountname ?: ""

    // With a cached rate the product-info request is made directly; otherwise onCoinRateResponse
    // continues the chain on success.
    if (ZySDK.coinRate == null) {
      ZySDK.httpPresenter?.getCoinRate(this)
    } else {
      ZySDK.httpPresenter?.getProductInfo(productId, this)
    }
    progressDialog.show()
  }

  /**
   * On success the progress dialog stays visible until onProductInfoResponse dismisses it.
   */
  override fun onCoinRateResponse(coinRateRps: CoinRateRps) {
    if (coinRateRps.code == "1") {
      ZySDK.httpPresenter?.getProductInfo(productId, this)
    } else {
      progressDialog.dismiss()
      responseToast(activity, coinRateRps.message)
    }
  }

  override fun onProductInfoResponse(productInfoRps: ProductInfoRps) {
    progressDialog.dismiss()
    if (productInfoRps.code == "1") {
      productInfo = productInfoRps

      tvProduct.text = productInfoRps.productname

      // A missing rate counts as a balance of 0, which always leads to the recharge branch for any
      // positive price.
      val coin = ZySDK.coinRate?.coin ?: 0
      val payString = activity.resources.getString(R.string.zhuoyue_pay_money)
      tvCoin.text = String.format(payString, coin.toString())
      tvMoney.text = String.format(payString, productInfoRps.productprice)

      // Requires productprice to be a whole-number string. Example: coin 50, price "60" gives 50 <
      // 60, so the tip shows and the button reads "立即充值". Coin 80 hides the tip and the button
      // reads "确认购买".
      val isRecharge = coin < productInfoRps.productprice.toInt()
      tvRechargeTip.visibility = if (isRecharge) View.VISIBLE else View.GONE
      btnBuy.text = if (isRecharge) "立即充值" else "确认购买"
    } else {
      responseToast(activity, productInfoRps.message)
    }
  }

  override fun onClick(v: View?) {
    when (v?.id) {
      R.id.zhuoyue_pay_btn_buy -> {
        // The tip's visibility, set in onProductInfoResponse, serves as the mode flag for this
        // button.
        if (tvRechargeTip.visibility == View.VISIBLE) {
          // 跳转充值
          val intent = Intent(activity, RechargeActivity::class.java)
          intent.putExtra("title", "卓越币充值")
          intent.putExtra("productOrder", productOrder)
          intent.putExtra("productInfo", productInfo)
          activity.startActivity(intent)
          // Going to recharge closes the dialog without reporting either paySuccess or payFailed.
          dismiss()
        } else {
          // 发起购买请求
          ZySDK.httpPresenter?.buyProduct(productInfo?.productid ?: "", productOrder,
            productOrder, this)
          progressDialog.show()
        }
      }

      R.id.zhuoyue_pay_iv_close -> {
        dismiss()
        ZySDK.zySDKListener?.payFailed()
      }
    }
  }

  override fun onProductBuyResponse(productBuyRps: ProductBuyRps) {
    progressDialog.dismiss()
    if (productBuyRps.code == "1") {
      dismiss()
      ZySDK.zySDKListener?.paySuccess()
      // 更新卓越币余额
      ZySDK.httpPresenter?.getCoinRate(null)
    } else {
      responseToast(activity, productBuyRps.message)
    }
  }
}
