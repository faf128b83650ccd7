/*
 * Drives the SDK's payment flow end to end under Robolectric against a stub server: a game asks to
 * pay for a product, and the pay dialog either buys or sends the player to the recharge screen.
 * That screen hands an order to the Alipay SDK, to the WeChat SDK or to the mock recharge path.
 * The helpers build the path step by step: payDialog triggers the pay call and waits for the
 * product to load, and recharge clicks through to a set-up RechargeActivity. SendReqSpy shadows
 * the WeChat API class so each PayReq is recorded while the real call still runs; its list is
 * static, so a test clears it before use. The last test fills the stub server with purchases and a
 * recharge, then checks paging, refresh, the detail screens and failure handling in the pay
 * records screen.
 */
package com.zenranex

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.support.v4.widget.SwipeRefreshLayout
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.RadioButton
import android.widget.TextView
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.modelpay.PayResp
import com.zenranex.Harness.button
import com.zenranex.Harness.click
import com.zenranex.Harness.game
import com.zenranex.Harness.login
import com.zenranex.Harness.type
import com.zenranex.Harness.waitFor
import com.zenranex.stub.StubServer
import com.zenranex.zhuoyue.R
import com.zenranex.zhuoyue.ZySDK
import com.zenranex.zhuoyue.model.data.response.CreateOrderRps
import com.zenranex.zhuoyue.model.data.response.ProductBuyRps
import com.zenranex.zhuoyue.model.data.response.ProductInfoRps
import com.zenranex.zhuoyue.model.data.response.RechargeRps
import com.zenranex.zhuoyue.view.CreateOrderView
import com.zenranex.zhuoyue.view.ProductBuyView
import com.zenranex.zhuoyue.view.RechargeView
import com.zenranex.zhuoyue.view.activity.PayDetailActivity
import com.zenranex.zhuoyue.view.activity.PayHelpActivity
import com.zenranex.zhuoyue.view.activity.PayRecordActivity
import com.zenranex.zhuoyue.view.activity.RechargeActivity
import com.zenranex.zhuoyue.view.activity.WXPayActivity
import com.zenranex.zhuoyue.view.dialog.PayDialog
import com.zenranex.zhuoyue.view.fragment.PayRecordFragment
import com.zenranex.zhuoyue.view.widget.FooterRecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector
import java.net.URLDecoder
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PaymentTest {
    /** Records the PayReq the code hands to the real WeChat SDK and calls it through unchanged. */
    @Implements(className = "com.tencent.mm.opensdk.openapi.BaseWXApiImplV10")
    class SendReqSpy {
        /**
         * The shadowed instance; the reflector call needs it to reach the real method body.
         */
        @RealObject lateinit var real: Any

        @Implementation
        fun sendReq(req: BaseReq): Boolean =
            reflector(Call::class.java, real).sendReq(req).also { calls += req to it }

        @ForType(className = "com.tencent.mm.opensdk.openapi.BaseWXApiImplV10")
        interface Call { @Direct fun sendReq(req: BaseReq): Boolean }

        /**
         * Static, so it outlives each shadow instance and each test; a test that reads it clears
         * it first.
         */
        companion object { val calls = mutableListOf<Pair<BaseReq, Boolean>>() }
    }

    /**
     * Asks the connector to pay for product 1001, then waits until a PayDialog is showing and its
     * product label is filled, because the dialog shows before the product info arrives. last()
     * picks the newest dialog when earlier steps in the same test left others in the shown list.
     */
    private fun payDialog(game: TestGame): PayDialog {
        game.connector.pay(mapOf("product_id" to "1001"))
        waitFor("the pay dialog") { ShadowDialog.getShownDialogs().any { it is PayDialog && it.isShowing } }
        val dialog = ShadowDialog.getShownDialogs().filterIsInstance<PayDialog>().last()
        waitFor("the product") { dialog.findViewById<TextView>(R.id.zhuoyue_pay_tv_product).text.isNotEmpty() }
        return dialog
    }

    /** Logged in with no coins, product 1001 (600 coins): the pay dialog's button opens the recharge screen. */
    private fun recharge(game: TestGame = game().also { login(it) }): ActivityController<RechargeActivity> {
        // With the balance below 600, the buy button starts RechargeActivity instead of buying.
        // Robolectric only records that start, so the recorded intent, which carries the order and
        // the product, is fed to a fresh controller.
        click(payDialog(game).button(R.id.zhuoyue_pay_btn_buy))
        return Robolectric.buildActivity(RechargeActivity::class.java, shadowOf(game).nextStartedActivity).setup()
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Dialog.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun payDialogBelowThePriceGoesToRecharge() {
        val game = game()
        // Set before login so that the balance the SDK loads is 50, below product 1001's 600.
        StubServer.setCoins(Harness.NAME, 50)
        login(game)
        val dialog = payDialog(game)
        // The recharge tip shows only when the balance is below the price; the button reads
        // "recharge now", and the labels show the balance and the price in coins.
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.zhuoyue_pay_tv_recharge_tip).visibility)
        assertEquals("立即充值", dialog.text(R.id.zhuoyue_pay_btn_buy))
        assertEquals("50卓越币", dialog.text(R.id.zhuoyue_pay_tv_coin))
        assertEquals("600卓越币", dialog.text(R.id.zhuoyue_pay_tv_money))
        click(dialog.button(R.id.zhuoyue_pay_btn_buy))
        assertFalse(dialog.isShowing)
        val intent = shadowOf(game).nextStartedActivity
        assertEquals(RechargeActivity::class.java.name, intent.component!!.className)
        // The intent carries an order string and the product info, so the product can be offered
        // again after a recharge, as the WeChat result test checks.
        assertTrue(intent.getStringExtra("productOrder")!!.isNotEmpty())
        assertEquals("1001", intent.getParcelableExtra<ProductInfoRps>("productInfo")!!.productid)
        val screen = Robolectric.buildActivity(RechargeActivity::class.java, intent).setup().get()
        // (600 - 50) / 100 yuan
        assertEquals("5", screen.text(R.id.zhuoyue_recharge_et_money))
        // 550 / 100 truncates to 5 yuan, and at 100 coins per yuan that yields 500 coins.
        assertEquals("可得500卓越币，需支付5元", screen.text(R.id.zhuoyue_recharge_tv_money))
        assertEquals("卓越币充值", screen.text(R.id.zhuoyue_tv_title))
    }

    @Test
    fun rechargeAmountsCapAndMenu() {
        val screen = recharge().get()
        val money = screen.findViewById<TextView>(R.id.zhuoyue_recharge_et_money)
        // Each preset radio fills the amount field; 30 yuan gives 3000 coins at 100 per yuan.
        click(screen.findViewById(R.id.zhuoyue_recharge_rb_30yuan))
        assertEquals("30", money.text.toString())
        assertEquals("可得3000卓越币，需支付30元", screen.text(R.id.zhuoyue_recharge_tv_money))
        // Typing an amount that matches a preset checks that preset's radio.
        type(money, "500")
        assertTrue(screen.findViewById<RadioButton>(R.id.zhuoyue_recharge_rb_500yuan).isChecked)
        // Amounts above 2000 are clamped to 2000, which then checks the 2000 preset; 2000 × 100
        // gives the 200000 coins.
        type(money, "2500")
        assertEquals("2000", money.text.toString())
        assertTrue(screen.findViewById<RadioButton>(R.id.zhuoyue_recharge_rb_2000yuan).isChecked)
        assertEquals("可得200000卓越币，需支付2000元", screen.text(R.id.zhuoyue_recharge_tv_money))
        // An empty amount is refused with a "please enter an amount" toast instead of an order.
        type(money, "")
        click(screen.findViewById(R.id.zhuoyue_recharge_btn))
        assertEquals("请输入充值金额", Harness.toast())

        // The title bar's right icon opens a popup menu: its consume item starts the pay records
        // screen, and its help item starts a web page loaded from the app's assets.
        click(screen.findViewById(R.id.zhuoyue_iv_recharge_right))
        val menu = ShadowPopupMenu.getLatestPopupMenu().menu
        menu.performIdentifierAction(R.id.zhuoyue_menu_consume, 0)
        assertEquals("支付记录", Harness.next(screen, PayRecordActivity::class.java).intent.getStringExtra("title"))
        menu.performIdentifierAction(R.id.zhuoyue_menu_help, 0)
        val help = Harness.next(screen, PayHelpActivity::class.java)
        assertEquals("支付帮助", help.text(R.id.zhuoyue_tv_title))
        assertEquals("file:///android_asset/zhuoyue_payhelp.html",
            shadowOf(help.findViewById<WebView>(R.id.zhuoyue_web_view)).lastLoadedUrl)
        // Checks that the asset really ships with the app, since lastLoadedUrl only records the
        // URL.
        assertTrue(help.assets.open("zhuoyue_payhelp.html").readBytes().isNotEmpty())
    }

    @Test
    fun alipayOrderReachesPayV2DecodedAndEndsUnpaid() {
        // Collects the Alipay SDK's internal log lines, where the order string it was given
        // appears after "pay prepared: ".
        val sdkLog = java.util.Collections.synchronizedList(mutableListOf<String>())
        com.alipay.sdk.interior.Log.setupLogCallback { sdkLog += it }
        val screen = recharge().get()
        type(screen.findViewById(R.id.zhuoyue_recharge_et_money), "30")
        // The SDK answers 5000 to a payV2 within 3 s of its clock's start; Robolectric's clock starts at 0
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        click(screen.findViewById(R.id.zhuoyue_recharge_btn))
        // The "alipay resultStatus" line under the SDK's own log tag appears once payV2 has
        // answered, which marks the end of the attempt.
        waitFor("payV2's answer") {
            ShadowLog.getLogsForTag("ZhuoyueSDK").any { it.msg.startsWith("alipay resultStatus") }
        }
        // single() fails unless exactly one order was prepared; the trailing "]" belongs to the
        // log line, not to the order.
        val order = sdkLog.single { "pay prepared: " in it }.substringAfter("pay prepared: ").removeSuffix("]")
        // Pay.ashx's desc, decoded: the plain Alipay order string
        assertTrue(order, order.startsWith("app_id=" + StubServer.data().get("alipayAppId").asString + "&biz_content="))
        // biz_content is URL-encoded JSON inside the order string; 30 yuan must appear as "30.00"
        // and the subject as 3000 coins.
        val biz = URLDecoder.decode(order.substringAfter("biz_content=").substringBefore("&"), "UTF-8")
        assertTrue(biz, biz.contains("\"total_amount\":\"30.00\"") && biz.contains("\"subject\":\"3000卓越币\""))
        val status = ShadowLog.getLogsForTag("ZhuoyueSDK").last { it.msg.startsWith("alipay resultStatus") }.msg
        // Any status but 9000 counts as unpaid here, so the recharge screen must stay open.
        assertFalse(status, status.startsWith("alipay resultStatus 9000"))
        assertFalse(screen.isFinishing)
        // Clearing coinRate and fetching it again reads the balance back from the server, showing
        // that nothing was credited.
        ZySDK.coinRate = null
        ZySDK.httpPresenter!!.getCoinRate(null)
        waitFor("the balance") { ZySDK.coinRate != null }
        assertEquals(0, ZySDK.coinRate!!.coin)
    }

    @Test
    fun wechatOrderHandsThePayReqToTheWeChatSdk() {
        // Empties the static spy list, which otherwise still holds calls from earlier tests.
        SendReqSpy.calls.clear()
        val screen = recharge().get()
        // Switches the payment method to WeChat before ordering.
        click(screen.findViewById(R.id.zhuoyue_recharge_rb_wx))
        click(screen.findViewById(R.id.zhuoyue_recharge_btn))
        waitFor("sendReq") { SendReqSpy.calls.isNotEmpty() }
        // single() fails if more than one request was sent; the Boolean is the real sendReq's
        // return value.
        val (req, sent) = SendReqSpy.calls.single()
        req as PayReq
        assertEquals("wx0123456789abcdef", req.appId)
        assertEquals("1900000109", req.partnerId)
        // prepayId and sign are checked only by their shape; the other fields are checked exactly.
        assertTrue(req.prepayId.startsWith("wx") && req.sign.isNotEmpty())
        assertEquals("Sign=WXPay", req.packageValue)
        // No WeChat here: the SDK refuses, and the screen just stays as it was
        assertFalse(sent)
        assertFalse(screen.isFinishing)
    }

    /** A PayResp as WeChat sends it back through the SDK's message channel to WXPayActivity. */
    private fun wechatAnswers(from: RechargeActivity, code: Int, err: String?): Intent {
        // Builds the bundle as the WeChat app would send it back: the PayResp fields, the token
        // key, and a sendresp content URI that names the app id.
        val bundle = Bundle()
        PayResp().apply { errCode = code; errStr = err }.toBundle(bundle)
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token")
        MMessageActV2.send(from, MMessageActV2.Args().apply {
            targetPkgName = from.packageName
            targetClassName = WXPayActivity::class.java.name
            content = "weixin://sendresp?appid=wx0123456789abcdef"
            this.bundle = bundle
        })
        // WXPayActivity takes the response and finishes at once; the intent it starts is returned
        // so the test can deliver it to the recharge screen.
        val wx = Harness.next(from, WXPayActivity::class.java)
        assertTrue(wx.isFinishing)
        return shadowOf(wx).nextStartedActivity
    }

    @Test
    fun wechatPayResultReturnsToTheRechargeScreen() {
        val recharge = recharge()
        val screen = recharge.get()
        // Code -2 gives a "payment cancelled" toast and an intent back to RechargeActivity flagged
        // wxPaySuccess false.
        val cancelled = wechatAnswers(screen, -2, "支付取消")
        assertEquals("支付取消", Harness.toast())
        assertEquals(RechargeActivity::class.java.name, cancelled.component!!.className)
        assertFalse(cancelled.getBooleanExtra("wxPaySuccess", true))
        // Delivering the cancelled result to the running screen leaves it open.
        recharge.newIntent(cancelled)
        Harness.idle()
        assertFalse(screen.isFinishing)

        // Counted before the success so the dialog reopened afterwards can be told apart from the
        // earlier ones.
        val dialogs = ShadowDialog.getShownDialogs().filterIsInstance<PayDialog>().size
        val paid = wechatAnswers(screen, 0, null)
        assertTrue(paid.getBooleanExtra("wxPaySuccess", false))
        recharge.newIntent(paid)
        // On success the screen fetches the balance and finishes; half a second later a new
        // PayDialog for the same product 1001 is shown.
        waitFor("the balance and the screen closing") { screen.isFinishing }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        val again = ShadowDialog.getShownDialogs().filterIsInstance<PayDialog>()
        assertEquals(dialogs + 1, again.size)
        assertEquals("1001", again.last().productId)
    }

    @Test
    fun mockRechargeAsksTheServerWhichCreditsNothing() {
        val game = game()
        // Puts mock_recharge into the app's manifest metadata and re-runs init so the SDK reads
        // it; the flag must be on before the recharge screen is built.
        shadowOf(game.packageManager).getInternalMutablePackageInfo(game.packageName)
            .applicationInfo.metaData.putString("mock_recharge", "true")
        game.connector.init()
        assertTrue(ZySDK.mockRecharge)
        login(game)
        val screen = recharge(game).get()
        // In mock mode the presets, the amount field and the payment choices are hidden, and the
        // amount is fixed at the full 600 coins for 6 yuan.
        for (id in listOf(R.id.zhuoyue_recharge_sv_money, R.id.zhuoyue_recharge_et_money, R.id.zhuoyue_recharge_rg_pay)) {
            assertEquals(View.GONE, screen.findViewById<View>(id).visibility)
        }
        assertEquals("可得600卓越币，需支付6元", screen.text(R.id.zhuoyue_recharge_tv_money))
        click(screen.findViewById(R.id.zhuoyue_recharge_btn))
        // The stub's MockPay answer shows as a toast saying the payment was not credited, so the
        // screen stays open.
        waitFor("MockPay's answer") { Harness.toast() == "未到账：替身服务器不入账" }
        assertFalse(screen.isFinishing)
    }

    @Test
    fun disablePayHidesThatWay() {
        val game = game()
        login(game)
        val (ali, wx) = R.id.zhuoyue_recharge_rb_ali to R.id.zhuoyue_recharge_rb_wx
        // Each round disables one method ("zhifubao" or "weixin") through the stub's init
        // settings, re-runs init and waits until ZySDK holds that list. It then checks that this
        // method's radio is gone while the other is shown and preselected.
        for ((off, hidden, on) in listOf(Triple("zhifubao", ali, wx), Triple("weixin", wx, ali))) {
            StubServer.data().getAsJsonObject("init").getAsJsonObject("settings")
                .add("disablePay", com.google.gson.Gson().toJsonTree(listOf(off)))
            game.connector.init()
            waitFor("init with $off off") { ZySDK.initData?.settings?.disablePay == listOf(off) }
            val screen = recharge(game).get()
            assertEquals(View.GONE, screen.findViewById<View>(hidden).visibility)
            assertEquals(View.VISIBLE, screen.findViewById<View>(on).visibility)
            assertTrue(screen.findViewById<RadioButton>(on).isChecked)
        }
    }

    @Test
    fun payRecordsPageRefreshAndDetail() {
        val game = game()
        // 6100 coins pays exactly for the 61 purchases below at 100 coins each.
        StubServer.setCoins(Harness.NAME, 6100)
        login(game)
        var done = 0
        // The server calls answer asynchronously, so each answer bumps a counter that the test
        // waits on.
        val buy = object : ProductBuyView { override fun onProductBuyResponse(productBuyRps: ProductBuyRps) { done++ } }
        // Sixty purchases fill two pages of 30 rows in the consume list.
        repeat(60) { ZySDK.httpPresenter!!.buyProduct("1003", "buy$it", "buy$it", buy) }
        // One recharge order of 3000 coins becomes the only row in the recharge list.
        ZySDK.httpPresenter!!.createOrder(object : CreateOrderView {
            override fun onCreateOrderResponse(createOrderRps: CreateOrderRps) =
                ZySDK.httpPresenter!!.recharge(createOrderRps.order, "3000", "11", "{}", object : RechargeView {
                    override fun onRechargeResponse(rechargeRps: RechargeRps) { done++ }
                })
        })
        waitFor("60 purchases and a recharge order") { done == 61 }
        // Bought after the others so it is the newest purchase and heads the first page.
        ZySDK.httpPresenter!!.buyProduct("1003", "newest", "newest", buy)
        waitFor("the newest purchase") { done == 62 }

        val records = Robolectric.buildActivity(PayRecordActivity::class.java).setup().get()
        // Fragment type 0 lists recharges and type 1 lists purchases.
        val (recharges, buys) = listOf(0, 1).map { type ->
            records.supportFragmentManager.fragments.filterIsInstance<PayRecordFragment>().single { it.arguments!!.getInt("type") == type }
        }
        fun list(f: PayRecordFragment) = f.view!!.findViewById<FooterRecyclerView>(R.id.zhuoyue_pay_record_recycler)
        // The adapter counts a footer row, so one is subtracted.
        fun rows(f: PayRecordFragment) = list(f).adapter!!.itemCount - 1
        waitFor("the first pages") { rows(recharges) == 1 && rows(buys) == 30 }

        click(records.findViewById(R.id.zhuoyue_pay_record_rb_consume))
        assertEquals(1, records.findViewById<android.support.v4.view.ViewPager>(R.id.zhuoyue_pay_record_view_pager).currentItem)
        // Scrolling to the last row loads the next page: 30 + 30 gives 60 rows, then the 61st
        // arrives and the list ends.
        for ((page, total) in listOf(1 to 60, 2 to 61)) {
            list(buys).smoothScrollToPosition(rows(buys))
            waitFor("page $page") { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); rows(buys) == total }
        }
        list(buys).scrollToPosition(0)
        Harness.idle()
        val swipe = buys.view!!.findViewById<SwipeRefreshLayout>(R.id.zhuoyue_pay_record_swipe)
        // A press, a short move, a long pull and a release drive the layout's own gesture handling
        // into refreshing.
        for ((action, y) in listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 40f, MotionEvent.ACTION_MOVE to 600f, MotionEvent.ACTION_UP to 600f)) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, swipe.width / 2f, y, 0))
        }
        assertTrue(swipe.isRefreshing)
        // The layout calls its listener when the spinner's animation ends; Robolectric draws no frames to end it
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe)
            as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // The refresh reloads page 0, so the list drops back to 30 rows and the spinner stops.
        waitFor("page 0 again") { rows(buys) == 30 && !swipe.isRefreshing }

        // Row 0 is the purchase "newest": 1 yuan for a quantity of 1, which the detail screen
        // shows as 100 coins with the payment group hidden.
        val newest = list(buys).findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("消费1元（数量：1）", newest.findViewById<TextView>(R.id.zhuoyue_consume_record_item_tv_pay_title).text.toString())
        click(newest)
        val detail = Harness.next(records, PayDetailActivity::class.java)
        assertEquals("newest", detail.text(R.id.zhuoyue_pay_detail_tv_order))
        assertEquals("购买时间:", detail.text(R.id.zhuoyue_pay_detail_tv_time_title))
        assertEquals("100卓越币", detail.text(R.id.zhuoyue_pay_detail_tv_convert))
        assertEquals(View.GONE, detail.findViewById<View>(R.id.zhuoyue_pay_detail_group).visibility)

        // The recharge row's detail shows Alipay, 30 yuan and 3000 coins.
        click(list(recharges).findViewHolderForAdapterPosition(0)!!.itemView)
        val paid = Harness.next(records, PayDetailActivity::class.java)
        assertEquals("支付宝", paid.text(R.id.zhuoyue_pay_detail_tv_method))
        assertEquals("30元", paid.text(R.id.zhuoyue_pay_detail_tv_money))
        assertEquals("3000卓越币", paid.text(R.id.zhuoyue_pay_detail_tv_convert))

        // A load-more that meets a running refresh, then a refresh and a load-more that fail, leave both open
        swipe.isRefreshing = true
        list(buys).smoothScrollToPosition(rows(buys))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        swipe.isRefreshing = false
        // A load-more requested while a refresh is running must not leave the list marked as
        // loading.
        assertFalse(list(buys).isLoading)
        StubServer.reset() // the server forgets the session: code 5
        // First a refresh, then a load-more from the top; each waits for a new toast carrying the
        // session-lost message, after which both flags must be false.
        for (start in listOf({ swipe.isRefreshing = true; buys.onRefresh() }, { list(buys).scrollToPosition(0); Harness.idle(); list(buys).smoothScrollToPosition(rows(buys)) })) {
            val toasts = ShadowToast.shownToastCount()
            start()
            waitFor("the failure") { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); ShadowToast.shownToastCount() > toasts }
            assertEquals("登录已失效，请重新登录", Harness.toast())
            assertFalse(swipe.isRefreshing || list(buys).isLoading)
        }
    }
}
