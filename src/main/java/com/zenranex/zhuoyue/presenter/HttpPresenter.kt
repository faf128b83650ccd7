/*
 * Declares the SDK's network contract: a companion table of string request codes, login-type
 * values and server base URLs, plus one method per server operation. Every operation except init
 * takes a view-interface parameter typed to its kind of result. The register, login, third-party,
 * mobile, quick and token login calls all share LoginView. Values repeat across the groups of
 * constants, so the meaning of a value depends on the group it is taken from.
 */
package com.zenranex.zhuoyue.presenter

import android.app.Activity
import com.zenranex.zhuoyue.view.BindInfoView
import com.zenranex.zhuoyue.view.BindMobileView
import com.zenranex.zhuoyue.view.BindVerifyView
import com.zenranex.zhuoyue.view.CheckRemainView
import com.zenranex.zhuoyue.view.CoinRateView
import com.zenranex.zhuoyue.view.ConsumeRecordView
import com.zenranex.zhuoyue.view.CreateOrderView
import com.zenranex.zhuoyue.view.InfoReportView
import com.zenranex.zhuoyue.view.LoginView
import com.zenranex.zhuoyue.view.MockRechargeView
import com.zenranex.zhuoyue.view.ModifyPwdView
import com.zenranex.zhuoyue.view.ProductBuyView
import com.zenranex.zhuoyue.view.ProductInfoView
import com.zenranex.zhuoyue.view.RechargeRecordView
import com.zenranex.zhuoyue.view.RechargeView
import com.zenranex.zhuoyue.view.ThirdUrlView
import com.zenranex.zhuoyue.view.VerifyCodeView
import com.zenranex.zhuoyue.view.VerifyIdCardView
import com.zenranex.zhuoyue.view.VerifyIsBindView

interface HttpPresenter {

    /**
     * Request codes are strings, not numbers. They run mostly in order but leave gaps, such as 13
     * to 19, 32 and 34.
     */
    companion object {
        const val InitMethod = "1"
        const val RegisterMethod = "2"
        const val LoginMethod = "3"
        const val BindMethod = "4"
        const val FindPassWordMethod = "5"
        const val UpdatePassWordMethod = "6"
        const val WX_LOGIN_OR_BIND = "7"
        const val QQ_LOGIN_OR_BIND = "8"
        const val WEIBO_LOGIN_OR_BIND = "1"
        const val SendResetpasswordMSGMethod = "9"
        const val SendBindPhoneMSGMethod = "10"
//        获取手机验证码进行登录
        const val SendPhoneLoginCodeMethod = "11"
        //        凭验证码快速登录
        const val PhoneLoginMethod = "12"
        //        获得订单号
        const val GetOrderMethod = "20"
        //        商品信息
        const val ProductInfoMethod = "21"
        //消费订单号
        const val ConsumeOrderMethod = "22"
        //        充值
        const val RechargeMethod = "23"
        //        虚拟币兑换比例
        const val CoinMethod = "24"
        //        消费记录
        const val ConsumeRecordMethod = "25"
        //        充值记录
        const val RechargeRecordMethod = "26"
//        游戏客户端第三方登录地址的获取
        const val GetThirdLoginURL = "28"
//        普通游戏客户端注册获取验证码
        const val RegGetVerifyCodeMethod = "27"
//        普通游戏客户端第三方登录绑定（新注册）
        const val ThirdLoginAndBind = "29"
        const val NORegisterMethod = "30"
//        验证token合法性
        const val VerifyTokenMethod = "31"
//        验证手机号是否绑定
        const val VerifyBindMethod = "33"

        const val BindBeforeCodeMethod = "35"
        const val ChangeBindBeforeVerifyMethod = "36"
        const val ChangeBindCodeMethod = "37"
        const val ChangeBindMethod = "38"

        /**
         * These are login-type values rather than request codes: DataStorePresenterImpl compares
         * LoginResponse.loginType with MOBILE_LOGIN. Their values overlap with GetOrderMethod
         * ("20"), RegisterMethod ("2") and ProductInfoMethod ("21"), so the two groups must not be
         * compared with each other.
         */
        const val MOBILE_LOGIN = "20"
        const val EMAIL_LOGIN = "2"

        const val QUICK_LOGIN = "21"//一键登录

        const val VerifyIdCard = "50"

        const val antiAddictionMethod = "200"//获取设备防沉迷状态

        const val infoReportMethod = "203"//信息提交

        const val checkRemainMethod = "204"//查询剩余时间

        const val GetBindState = "58"

        /**
         * Production endpoints; the two TEST constants below form a matching pair, and this
         * interface does not choose between them.
         */
        const val CONNECTOR_URL = "https://connector.sdk.example/client/entrance"
        const val ZHUOYUE_URL = "https://sdk.example"

        const val CONNECTOR_TEST_URL = "https://connector-test.sdk.example/client/entrance"
        const val ZHUOYUE_TEST_URL = "http://test.sdk.example"
    }

    /**
     * Takes an Activity instead of a view; quickLogin is the only other method that needs an
     * Activity.
     */
    fun init(activity: Activity)

    /**
     * Same shape as login plus a verification code, and both report to a LoginView.
     */
    fun register(loginType: String, mobile: String, password: String, code: String, loginView: LoginView)

    fun login(loginType: String, mobile: String, password: String, loginView: LoginView)

    fun bindMobile(mobile: String, password: String, code: String, bindView: BindMobileView)

    fun getBindInfo(bindInfoView: BindInfoView)

    fun sendBindMobileVerifyCode(mobile: String, verifyCodeView: VerifyCodeView)

    fun sendResetVerifyCode(mobile: String, accountName: String, verifyCodeView: VerifyCodeView)

    /**
     * Needs a randomNum alongside the new password, while modifyPassword instead takes the current
     * password.
     */
    fun resetPassword(mobile: String, accountName: String, password: String, randomNum: String, modifyPwdView: ModifyPwdView)

    fun modifyPassword(password: String, newPassword: String, modifyPwdView: ModifyPwdView)

    fun thirdLoginOrBind(loginType: String, code: String, other: String, action: String, loginView: LoginView)

    fun sendLoginVerifyCode(mobile: String, verifyCodeView: VerifyCodeView)

    /**
     * Logs in with an SMS code in place of a password; that code is requested beforehand through
     * sendLoginVerifyCode.
     */
    fun mobileLogin(loginType: String, mobile: String, code: String, loginView: LoginView)

    fun createOrder(createOrderView: CreateOrderView)

    fun recharge(order: String, charge: String, chargechannel: String, weixinpay: String, rechargeView: RechargeView)

    /**
     * The only method whose view parameter is nullable, so a caller may request the rate without
     * receiving the outcome.
     */
    fun getCoinRate(coinRateView: CoinRateView?)

    /**
     * Both record queries are paged by a page number and a page size.
     */
    fun consumeRecord(page: Int, pageSize: Int, consumeRecordView: ConsumeRecordView)

    fun rechargeRecord(page: Int, pageSize: Int, rechargeRecordView: RechargeRecordView)

    fun verifyIsBind(accountName: String, verifyIsBindView: VerifyIsBindView)

    fun sendRegisterVerifyCode(mobile: String, verifyCodeView: VerifyCodeView)

    //商品信息
    fun getProductInfo(productId: String, productInfoView: ProductInfoView)

    //请求消费
    fun buyProduct(productId: String, order: String, self: String, productBuyView: ProductBuyView)

    fun getThirdLoginUrl(loginType: String, thirdUrlView: ThirdUrlView)

    fun checkRemain(userId: String, checkRemainView: CheckRemainView)

    fun infoReport(userId: String, identity: String, idNum: String, action: String, infoReportView: InfoReportView)

    /**
     * The four steps alternate between requesting a code (VerifyCodeView) and submitting mobile
     * plus code: step2 reports to BindVerifyView and step4 to BindMobileView.
     */
    fun changeMobileStep1(mobile: String, verifyCodeView: VerifyCodeView)

    fun changeMobileStep2(mobile: String, code: String, bindVerifyView: BindVerifyView)

    fun changeMobileStep3(mobile: String, verifyCodeView: VerifyCodeView)

    fun changeMobileStep4(mobile: String, code: String, bindView: BindMobileView)

    fun mockRecharge(recharge: String, mockRechargeView: MockRechargeView)

    /**
     * Needs an Activity as well as a LoginView, unlike the other login calls, which take only
     * strings and the view.
     */
    fun quickLogin(loginType: String, activity: Activity, loginView: LoginView)

    fun verifyTokenLogin(loginType: String, token: String, loginView: LoginView)

    fun verifyIDCard(idCardName: String, idCardNumber: String, verifyIdCardView: VerifyIdCardView)
}
