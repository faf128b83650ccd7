/*
 * Sends the SDK's account, payment, verification and compliance requests to two HTTP backends and
 * turns each raw reply into a typed response for a view callback. Each public method builds a
 * request object, in most cases carrying the current login token from ZySDK.loginUser, and hands
 * it to httpRequest, which stamps the local IP and MAC onto it and calls
 * BaseHttpClient.doGetAsync. Replies arrive in onUiThreadResponse and are parsed with Gson; a
 * default object replaces a null or failed parse, and most handlers run the message through
 * ascii2native before passing the result to the caller's view. Some replies also update shared
 * ZySDK state: init data, coin rate, the anti-addiction result and the logged-in user. Calls made
 * before init send an empty deviceInfo, because init is the only method that fills it.
 */
package com.zenranex.zhuoyue.presenter

import android.app.Activity
import com.google.gson.Gson
import com.zenranex.core.http.BaseHttpClient
import com.zenranex.core.http.response.BaseResponse
import com.zenranex.core.utils.SysUtils
import com.zenranex.core.utils.getDeviceId as getAppDeviceId
import com.zenranex.zhuoyue.ZySDK
import com.zenranex.zhuoyue.model.ascii2native
import com.zenranex.zhuoyue.model.baseDecode
import com.zenranex.zhuoyue.model.baseEncode
import com.zenranex.zhuoyue.model.getPhoneInfo
import com.zenranex.zhuoyue.model.data.AppInfo
import com.zenranex.zhuoyue.model.data.request.AntiAddictionReq
import com.zenranex.zhuoyue.model.data.request.BindMobileCodeReq
import com.zenranex.zhuoyue.model.data.request.BindMobileReq
import com.zenranex.zhuoyue.model.data.request.BindVerifyReq
import com.zenranex.zhuoyue.model.data.request.CheckRemainReq
import com.zenranex.zhuoyue.model.data.request.InfoReportReq
import com.zenranex.zhuoyue.model.data.request.InitRequest
import com.zenranex.zhuoyue.model.data.request.LoginReq
import com.zenranex.zhuoyue.model.data.request.MobileLoginReq
import com.zenranex.zhuoyue.model.data.request.MockPayReq
import com.zenranex.zhuoyue.model.data.request.ModifyPwdReq
import com.zenranex.zhuoyue.model.data.request.NoRegisterReq
import com.zenranex.zhuoyue.model.data.request.PayRecordReq
import com.zenranex.zhuoyue.model.data.request.ProductBuyReq
import com.zenranex.zhuoyue.model.data.request.ProductInfoReq
import com.zenranex.zhuoyue.model.data.request.RechargeReq
import com.zenranex.zhuoyue.model.data.request.RegisterCodeReq
import com.zenranex.zhuoyue.model.data.request.RegisterReq
import com.zenranex.zhuoyue.model.data.request.ResetPwdReq
import com.zenranex.zhuoyue.model.data.request.ResetVerifyCodeReq
import com.zenranex.zhuoyue.model.data.request.ThirdLoginReq
import com.zenranex.zhuoyue.model.data.request.TokenReq
import com.zenranex.zhuoyue.model.data.request.VerifyCodeReq
import com.zenranex.zhuoyue.model.data.request.VerifyIdCardReq
import com.zenranex.zhuoyue.model.data.request.VerifyIsBindReq
import com.zenranex.zhuoyue.model.data.request.VerifyTokenReq
import com.zenranex.zhuoyue.model.data.request.WebSiteReq
import com.zenranex.zhuoyue.model.data.request.ZyBaseRequest
import com.zenranex.zhuoyue.model.data.response.AntiAddictionRps
import com.zenranex.zhuoyue.model.data.response.BindInfoRps
import com.zenranex.zhuoyue.model.data.response.CheckRemainRps
import com.zenranex.zhuoyue.model.data.response.CoinRateRps
import com.zenranex.zhuoyue.model.data.response.ConsumeRecordRps
import com.zenranex.zhuoyue.model.data.response.CreateOrderRps
import com.zenranex.zhuoyue.model.data.response.InitResponse
import com.zenranex.zhuoyue.model.data.response.LoginResponse
import com.zenranex.zhuoyue.model.data.response.MockRechargeRps
import com.zenranex.zhuoyue.model.data.response.ProductBuyRps
import com.zenranex.zhuoyue.model.data.response.ProductInfoRps
import com.zenranex.zhuoyue.model.data.response.RechargeRecordRps
import com.zenranex.zhuoyue.model.data.response.RechargeRps
import com.zenranex.zhuoyue.model.data.response.ThirdUrlRps
import com.zenranex.zhuoyue.model.data.response.VerifyIdCardRps
import com.zenranex.zhuoyue.model.data.response.VerifyIsBindRps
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

/**
 * Presenter behind HttpPresenter. The debug flag switches both backend roots to their test hosts,
 * and version plus appInfo's appId and appKey go only into the BaseHttpClient built in the init
 * block.
 */
class HttpPresenterImpl(debug: Boolean, version: String, appInfo: AppInfo) : HttpPresenter {
    /**
     * Built once in the init block and shared by every request; all traffic goes through
     * httpRequest rather than touching this directly.
     */
    private val okHttpClient: BaseHttpClient
    /**
     * Stays empty until init(activity) stores activity.getPhoneInfo(). quickLogin, login and
     * thirdLoginOrBind read it at call time, so calling them earlier sends an empty string.
     */
    private var deviceInfo = ""
    /**
     * One lazy Gson serves both the HTTP client and all reply parsing here. It is first created
     * when the init block passes it to BaseHttpClient.
     */
    private val gson by lazy { Gson() }
    /**
     * Root for the account and payment endpoints. Each method appends its own path (for example
     * /api/v1/Login.ashx); the init block replaces the value when debug is true.
     */
    private var baseUrl = "https://sdk.gamesdk.example"
    /**
     * Used as-is, with no path appended, by antiAddiction, infoReport and checkRemain. Only the
     * HttpPresenter method name passed alongside it tells those calls apart.
     */
    private var connectorBaseUrl = "https://connector.gamesdk.example/client/entrance"
    /**
     * Fixed channel string sent in every connector request together with the channelId from
     * ZySDK.appInfo.
     */
    private val channel = "zenranex"
    /**
     * Resolved on the first request and reused afterwards, so a later change of network address is
     * not seen by subsequent requests. The same holds for ipAddress below.
     */
    private val macAddress by lazy { SysUtils.getLocalMacAddressFromIp() }
    private val ipAddress by lazy { SysUtils.getLocalIpAddress() }

    /**
     * Runs after the property initializers, so the debug URLs overwrite the defaults before any
     * method can read them.
     */
    init {
        if (debug) {
            baseUrl = "http://sdktest.gamesdk.example"
            connectorBaseUrl = "https://testconnector.gamesdk.example/client/entrance"
        }
        okHttpClient = BaseHttpClient(gson, version, appInfo.appId, appInfo.appKey)
    }

    /**
     * Common path for every request. It writes ip and mac into the passed request object in place,
     * then delegates to doGetAsync. Callers only implement onUiThreadResponse, which receives the
     * raw reply string.
     */
    private fun httpRequest(baseUrl: String, method: String, requestData: ZyBaseRequest, requestCallback: BaseHttpClient.RequestCallback) {
        requestData.ip = ipAddress
        requestData.mac = macAddress
        okHttpClient.doGetAsync(baseUrl, method, requestData, requestCallback)
    }

    /**
     * Captures device info for later login calls and sends the initialize request with it.
     */
    override fun init(activity: Activity) {
        deviceInfo = activity.getPhoneInfo()
        val request = InitRequest(deviceInfo, "2")
        httpRequest("$baseUrl/api/v1/Initialize.ashx", HttpPresenter.InitMethod, request, object : BaseHttpClient.RequestCallback {
            override fun onUiThreadResponse(string: String) {
                var response: InitResponse
                try {
                    response = gson.fromJson(string, InitResponse::class.java)
                            ?: InitResponse.create()
                } catch (e: Exception) {
                    response = InitResponse.create()
                }

                // The message is converted even when parsing fell back to InitResponse.create(),
                // so the fallback's message must be acceptable to ascii2native.
                response.message = response.message.ascii2native()
                // Only code "1" counts as success; any other code, or a failed parse, produces no
                // callback at all. antiAddiction is started before initData is stored, but it is
                // asynchronous, so ZySDK.antiAddiction may still be unset when initSuccess fires.
                if (response.code == "1") {
                    antiAddiction()
                    ZySDK.initData = response
                    ZySDK.zySDKListener?.initSuccess()
                }
            }
        })
    }

    override fun bindMobile(mobile: String, password: String, code: String, bindView: BindMobileView) {
        // An empty token is sent when no user is logged in; the request still goes out and the
        // server's reply decides the outcome. The same pattern repeats in every token-based method
        // below.
        val token = ZySDK.loginUser?.token ?: ""
        // The password is sent as SysUtils.getMD5(password), never as the raw input. The reply is
        // handled by the shared bindMobile(string, view) helper, which changeMobileStep4 also
        // uses.
        val req = BindMobileReq(token, mobile, code, "true", SysUtils.getMD5(password))
        httpRequest("$baseUrl/api/v1/BindMobile.ashx", HttpPresenter.BindMethod, req, object : BaseHttpClient.RequestCallback {
            override fun onUiThreadResponse(string: String) {
                bindMobile(string, bindView)
            }
        })
    }

    /**
     * Both the old and the new password go through getMD5. The reply is handled by modifyPwd,
     * which resetPassword shares.
     */
    override fun modifyPassword(password: String, newPassword: String, modifyPwdView: ModifyPwdView) {
        val token = ZySDK.loginUser?.token ?: ""
        val req = ModifyPwdReq(token, SysUtils.getMD5(password), SysUtils.getMD5(newPassword))
        httpRequest("$baseUrl/api/v1/ModifyPassword.ashx", HttpPresenter.UpdatePassWordMethod, req, object : BaseHttpClient.RequestCallback {
            override fun onUiThreadResponse(string: String) {
                modifyPwd(string, modifyPwdView)
            }
        })
    }

    /**
     * The view is optional, so this can run only to refresh ZySDK.coinRate. On code "1" the rate
     * field is set to 100 whatever the server sent, and then the object is cached; on any other
     * code the cache is left untouched, but the view still receives the reply.
     */
    override fun getCoinRate(coinRateView: CoinRateView?) {
        val token = ZySDK.loginUser?.token ?: ""
        val req = TokenReq(token)
        httpRequest("$baseUrl/api/v1/GetUserCoins.ashx", HttpPresenter.CoinMethod, req, object : BaseHttpClient.RequestCallback {
            override fun onUiThreadResponse(string: String) {
                var rps: CoinRateRps
                try {
                    rps = gson.fromJson(string, CoinRateRps::class.java) ?: CoinRateRps(0, 0)
                } catch (e: Exception) {
                    rps = CoinRateRps(0, 0)
                }
                rps.message = rps.message.ascii2native()
                if (rps.code == "1") {
                    rps.rate = 100
                    ZySDK.coinRate = rps
                }
                coinRateView?.onCoinRateResponse(rps)
            }
        })
    }

    /**
     * Sends only the token. The parsed CreateOrderRps, or CreateOrderRps("") on failure, goes
     * straight to the view with no change to shared state.
     */
    override fun createOrder(createOrderView: CreateOrderView) {
        val token = ZySDK.loginUser?.token ?: ""
        val req = TokenReq(token)
        httpRequest("$baseUrl/api/v1/CreateOrder.ashx", HttpPresenter.GetOrderMethod, req, object : BaseHttpClient.RequestCallback {
            override fun onUiThreadResponse(string: String) {
                var rps: CreateOrderRps
                try {
                    rps = gson.fromJson(string, CreateOrderRps::class.java) ?: CreateOrderRps("")
                } catch (e: Exception) {
                    rps = CreateOrderRps("")
                }
                rps.message = rps.message.ascii2native()
                createOrderView.onCreateOrderResponse(rps)
            }
        })
    }

    /**
     * PayRecordReq takes pageSize before page, the reverse of this method's parameter order. For
     * example, page 2 with pageSize 20 is built as PayRecordReq(token, 20, 2), so swapping the
     * arguments here would request the wrong page.
     */
    override fun rechargeRecord(page: Int, pageSize: Int, rechargeRecordView: RechargeRecordView) {
        val token = ZySDK.loginUser?.token ?: ""
        val req = PayRecordReq(token, pageSize, page)
        httpRequest("$baseUrl/api/v1/GetPayLog.ashx", HttpPresenter.RechargeRecordMethod, req, object : BaseHttpClient.RequestCallback {
            override fun onUiThreadResponse(string: String) {
                var rps: RechargeRecordRps
                try {
                    rps = gson.fromJson(string, RechargeRecordRps::class.java)
                            ?: RechargeRecordRps(0, arrayListOf())
                } catch (e: Exception) {
                    rps = RechargeRecordRps(0, arrayListOf())
                }
                rps.message = rps.message.ascii2native()
                rechargeRecordView.onRechargeRecordResponse(rps)
            }
        })
    }

    /**
     * Same paging request shape and argument order as rechargeRecord, sent to the buy-log endpoint
     * and parsed as ConsumeRecordRps.
     */
    override fun consumeRecord(page: Int, pageSize: Int, consumeRecordView: ConsumeRecordView) {
        val token = ZySDK.loginUser?.token ?: ""
        val req = PayRecordReq(token, pageSize, page)
        httpRequest("$baseUrl/api/v1/GetBuyLog.ashx", HttpPresenter.ConsumeRecordMethod, req, object : BaseHttpClient.RequestCallback {
            override fun onUiThreadResponse(string: String) {
                var rps: ConsumeRecordRps
                try {
                    rps = gson.fromJson(string, ConsumeRecordRps::class.java)
                            ?: ConsumeRecordRps(0, arrayListOf())
                } catch (e: Exception) {
                    rps = ConsumeRecordRps(0, arrayListOf())
                }
                rps.message = rps.message.ascii2native()
                consumeRecordView.onConsumeRecordResponse(rps)
            }
        })
    }

    /**
     * Reads one product by id for the logged-in user.
     */
    override fun getProductInfo(productId: String, productInfoView: ProductInfoView) {
        val token = ZySDK.loginUser?.token ?: ""
        val req = ProductInfoReq(token, productId)
        httpRequest("$baseUrl/api/v1/GetProduct.ashx", HttpPresenter.ProductInfoMethod, req, object : BaseHttpClient.RequestCallback {
            override fun onUiThreadResponse(string: String) {
                var rps: ProductInfoRps
                try {
                    rps = gson.fromJson(string, ProductInfoRps::class.java)
                            ?: ProductInfoRps.create()
                } catch (e: Exception) {
                    rps = ProductInfoRps.create()
                }
                rps.message = rps.message.ascii2native()
                // productname and productdesc are baseDecoded only on code "1". A failed or
                // non-success reply reaches the view with those fields as the server or create()
                // left them.
                if (rps.code == "1") {
                    rps.productname = rps.productname.baseDecode()
                    rps.productdesc = rps.productdesc.baseDecode()
                }
                productInfoView.onProductInfoResponse(rps)
            }
        })
    }

    /**
     * The self value is baseEncoded before sending, which matches the baseDecode applied to text
     * in other replies. productId and order go unchanged.
     */
    override fun buyProduct(productId: String, order: String, self: String, productBuyView: ProductBuyView) {
        val token = ZySDK.loginUser?.token ?: ""
        val req = ProductBuyReq(token, productId, order, self.baseEncode())
        httpRequest("$baseUrl/api/v1/Buy.ashx", HttpPresenter.ConsumeOrderMethod, req, object : BaseHttpClient.RequestCallback {
            override fun onUiThreadResponse(string: String) {
                var rps: ProductBuyRps
                try {
                    rps = gson.fromJson(string, ProductBuyRps::class.java) ?: ProductBuyRps("", "")
                } catch (e: Exception) {
                    rps = ProductBuyRps("", "")
                }
                rps.message = rps.message.ascii2native()
                productBuyView.onProductBuyResponse(rps)
            }
        })
    }

    /**
     * weixinpay arrives as a JSON string and is parsed into RechargeReq.WeixinPay before sending.
     * This parse is outside any try block, so malformed input throws to the caller and no request
     * is made.
     */
    override fun recharge(order: String, charge: String, chargechannel: String, weixinpay: String, rechargeView: RechargeView) {
        val token = ZySDK.loginUser?.token ?: ""
        val pay = gson.fromJson(weixinpay, RechargeReq.WeixinPay::class.java)
        val req = RechargeReq(token, order, charge, chargechannel, pay)
        httpRequest("$baseUrl/api/v1/Pay.ashx", HttpPresenter.RechargeMethod, req, object : BaseHttpClient.RequestCallback {
            override fun onUiThreadResponse(string: String) {
                var rps: RechargeRps
                try {
                    rps = gson.fromJson(string, RechargeRps::class.java) ?: RechargeRps.create()
                } catch (e: Exception) {
                    rps = RechargeRps.create()
                }
                rps.message = rps.message.ascii2native()
                rechargeView.onRechargeResponse(rps)
            }
        })
    }

    /**
     * The app device id fills both of NoRegisterReq's first two fields. The reply goes through
     * loginCallback with action "1", so a success becomes the stored login user.
     */
    override fun quickLogin(loginType: String, activity: Activity, loginView: LoginView) {
        val deviceId = activity.getAppDeviceId()
        val req = NoRegisterReq(deviceId, deviceId, deviceInfo)
        httpRequest("$baseUrl/api/v1/QuickLogin.ashx", HttpPresenter.NORegisterMethod, req, object : BaseHttpClient.RequestCallback {
            override fun onUiThreadResponse(string: String) {
                loginCallback(string, "1", loginType, loginView)
            }
        })
    }

    /**
     * VerifyTokenReq's second field is left empty here, while changeMobileStep1 and
     * changeMobileStep3 put the mobile number in it.
     */
    override fun verifyTokenLogin(loginType: String, token: String, loginView: LoginView) {
        val req = VerifyTokenReq(token, "")
        httpRequest("$baseUrl/api/v1/VerifyToken.ashx", HttpPresenter.VerifyTokenMethod, req, object : BaseHttpClient.RequestCallback {
            override fun onUiThreadResponse(string: String) {
                loginCallback(string, "1", loginType, loginView)
            }
        })
    }

    /**
     * Verifies an SMS code sent earlier by sendLoginVerifyCode. Like the other login calls, it
     * passes action "1" so a successful reply is saved as the login user.
     */
    override fun mobileLogin(loginType: String, mobile: String, code: String, loginView: LoginView) {
        val req = MobileLoginReq(code, mobile)
        httpRequest("$baseUrl/api/v1/MobileLogin.ashx", HttpPresenter.PhoneLoginMethod, req, object : BaseHttpClient.RequestCallback {
            override fun onUiThreadResponse(string: String) {
                loginCallback(string, "1", loginType, loginView)
            }
        })
    }

    /**
     * Sends the account or mobile with deviceInfo and the getMD5 password. Success is stored
     * through loginCallback.
     */
    override fun login(loginType: String, mobile: String, password: String, loginView: LoginView) {
        val req = LoginReq(mobile, deviceInfo, SysUtils.getMD5(password))
        httpRequest("$baseUrl/api/v1/Login.ashx", HttpPresenter.LoginMethod, req, object : BaseHttpClient.RequestCallback {
            override fun onUiThreadResponse(string: String) {
                loginCallback(string, "1", loginType, loginView)
            }
        })
    }

    /**
     * Registration also logs the user in: a successful reply goes through loginCallback with
     * action "1" and becomes ZySDK.loginUser.
     */
    override fun register(loginType: String, mobile: String, password: String, code: String, loginView: LoginView) {
        val req = RegisterReq(mobile, SysUtils.getMD5(password), code)
        httpRequest("$baseUrl/api/v1/Register.ashx", HttpPresenter.RegisterMethod, req, object : BaseHttpClient.RequestCallback {
            override fun onUiThreadResponse(string: String) {
                loginCallback(string, "1", loginType, loginView)
            }
        })
    }

    /**
     * action chooses between two modes. With "1" the account id is empty and a successful reply
     * replaces the stored login user; with any other value, such as "2", the current user's
     * accountid is sent and loginCallback leaves ZySDK.loginUser unchanged, only notifying the
     * view.
     */
    override fun thirdLoginOrBind(loginType: String, code: String, other: String, action: String, loginView: LoginView) {
        val accountid = if (action == "1") {
            ""
        } else {
            ZySDK.loginUser?.accountid ?: ""
        }
        val req = ThirdLoginReq(loginType, code, other, deviceInfo, action, accountid)
        httpRequest("$baseUrl/api/v1/ThirdVerify.ashx", HttpPresenter.ThirdLoginAndBind, req, object : BaseHttpClient.RequestCallback {
            override fun onUiThreadResponse(string: String) {
                loginCallback(string, action, loginType, loginView)
            }
        })
    }

    /**
     * Requests the third-party login address for a login type. desc is baseDecoded
     * unconditionally, including on the ThirdUrlRps("") fallback, unlike the success-only decoding
     * in getProductInfo.
     */
    override fun getThirdLoginUrl(loginType: String, thirdUrlView: ThirdUrlView) {
        val req = WebSiteReq(loginType)
        httpRequest("$baseUrl/api/v1/ThirdLogin.ashx", HttpPresenter.GetThirdLoginURL, req, object : BaseHttpClient.RequestCallback {
            override fun onUiThreadResponse(string: String) {
                var rps: ThirdUrlRps
                try {
                    rps = gson.fromJson(string, ThirdUrlRps::class.java) ?: ThirdUrlRps("")
                } catch (e: Exception) {
                    rps = ThirdUrlRps("")
                }
                rps.message = rps.message.ascii2native()
                rps.desc = rps.desc.baseDecode()
                thirdUrlView.onThirdUrlResponse(rps)
            }
        })
    }

    /**
     * Checks whether accountName has a bound mobile, using the current token. A failure yields
     * VerifyIsBindRps(0, "").
     */
    override fun verifyIsBind(accountName: String, verifyIsBindView: VerifyIsBindView) {
        val token = ZySDK.loginUser?.token ?: ""
        val req = VerifyIsBindReq(token, accountName)
        httpRequest("$baseUrl/api/v1/IsBindMobile.ashx", HttpPresenter.VerifyBindMethod, req, object : BaseHttpClient.RequestCallback {
            override fun onUiThreadResponse(string: String) {
                var rps: VerifyIsBindRps
                try {
                    rps = gson.fromJson(string, VerifyIsBindRps::class.java)
                            ?: VerifyIsBindRps(0, "")
                } catch (e: Exception) {
                    rps = VerifyIsBindRps(0, "")
                }
                rps.message = rps.message.ascii2native()
                verifyIsBindView.onVerifyResponse(rps)
            }
        })
    }

    /**
     * Needs no login token. It identifies the account by accountName, mobile and randomNum and
     * sends the new password through getMD5; the reply shares the modifyPwd handler with
     * modifyPassword.
     */
    override fun resetPassword(mobile: String, accountName: String, password: String, randomNum: String, modifyPwdView: ModifyPwdView) {
        val req = ResetPwdReq(accountName, mobile, randomNum, SysUtils.getMD5(password))
        httpRequest("$baseUrl/api/v1/ResetPassword.ashx", HttpPresenter.FindPassWordMethod, req, object : BaseHttpClient.RequestCallback {
            override fun onUiThreadResponse(string: String) {
                modifyPwd(string, modifyPwdView)
            }
        })
    }

    /**
     * Each of the SMS senders below parses its reply with sendVerifyCode and reports to
     * VerifyCodeView. They differ only in endpoint, method name and request fields.
     */
    override fun sendLoginVerifyCode(mobile: String, verifyCodeView: VerifyCodeView) {
        val req = VerifyCodeReq(mobile)
        httpRequest("$baseUrl/api/v1/SendMobileLoginSMS.ashx", HttpPresenter.SendPhoneLoginCodeMethod, req, object : BaseHttpClient.RequestCallback {
            override fun onUiThreadResponse(string: String) {
                sendVerifyCode(string, verifyCodeView)
            }
        })
    }

    /**
     * Unlike the login and register code senders, this one includes the current token, so it
     * relies on a logged-in user.
     */
    override fun sendBindMobileVerifyCode(mobile: String, verifyCodeView: VerifyCodeView) {
        val token = ZySDK.loginUser?.token ?: ""
        val req = BindMobileCodeReq(token, mobile)
        httpRequest("$baseUrl/api/v1/SendBindSMS.ashx", HttpPresenter.SendBindPhoneMSGMethod, req, object : BaseHttpClient.RequestCallback {
            override fun onUiThreadResponse(string: String) {
                sendVerifyCode(string, verifyCodeView)
            }
        })
    }

    /**
     * Sends only the mobile number; the code it triggers is later passed to register.
     */
    override fun sendRegisterVerifyCode(mobile: String, verifyCodeView: VerifyCodeView) {
        val req = RegisterCodeReq(mobile)
        httpRequest("$baseUrl/api/v1/SendRegisterSMS.ashx", HttpPresenter.RegGetVerifyCodeMethod, req, object : BaseHttpClient.RequestCallback {
            override fun onUiThreadResponse(string: String) {
                sendVerifyCode(string, verifyCodeView)
            }
        })
    }

    /**
     * Carries accountName as well as mobile, the same pair resetPassword later sends with the
     * received code.
     */
    override fun sendResetVerifyCode(mobile: String, accountName: String, verifyCodeView: VerifyCodeView) {
        val req = ResetVerifyCodeReq(accountName, mobile)
        httpRequest("$baseUrl/api/v1/SendResetPwdSMS.ashx", HttpPresenter.SendResetpasswordMSGMethod, req, object : BaseHttpClient.RequestCallback {
            override fun onUiThreadResponse(string: String) {
                sendVerifyCode(string, verifyCodeView)
            }
        })
    }

    /**
     * Submits the real name and ID number for the current token. The reply is delivered as
     * VerifyIdCardRps without touching ZySDK state, so a caller that needs the stored user's
     * verification state must update it itself.
     */
    override fun verifyIDCard(idCardName: String, idCardNumber: String, verifyIdCardView: VerifyIdCardView) {
        val token = ZySDK.loginUser?.token ?: ""
        val req = VerifyIdCardReq(token, idCardName, idCardNumber)
        httpRequest("$baseUrl/api/v1/BindIdentity.ashx", HttpPresenter.VerifyIdCard, req, object : BaseHttpClient.RequestCallback {
            override fun onUiThreadResponse(string: String) {
                var rps: VerifyIdCardRps
                try {
                    rps = gson.fromJson(string, VerifyIdCardRps::class.java)
                            ?: VerifyIdCardRps("")
                } catch (e: Exception) {
                    rps = VerifyIdCardRps("")
                }
                rps.message = rps.message.ascii2native()
                verifyIdCardView.onVerifyIdCardResponse(rps)
            }
        })
    }

    /**
     * First of four change-mobile steps. Steps 1 and 3 request codes and share sendVerifyCode;
     * step 2 verifies a code and step 4 completes the binding through the bindMobile helper. The
     * same token is read fresh at each step.
     */
    override fun changeMobileStep1(mobile: String, verifyCodeView: VerifyCodeView) {
        val token = ZySDK.loginUser?.token ?: ""
        val req = VerifyTokenReq(token, mobile)
        httpRequest("$baseUrl/api/v1/ChangeMobileStep1.ashx", HttpPresenter.BindBeforeCodeMethod, req, object : BaseHttpClient.RequestCallback {
            override fun onUiThreadResponse(string: String) {
                sendVerifyCode(string, verifyCodeView)
            }
        })
    }

    /**
     * Verifies the code sent by step 1. The reply is parsed here as a plain BaseResponse and
     * passed to BindVerifyView.
     */
    override fun changeMobileStep2(mobile: String, code: String, bindVerifyView: BindVerifyView) {
        val token = ZySDK.loginUser?.token ?: ""
        val req = BindVerifyReq(code, mobile, token)
        httpRequest("$baseUrl/api/v1/ChangeMobileStep2.ashx", HttpPresenter.ChangeBindBeforeVerifyMethod, req, object : BaseHttpClient.RequestCallback {
            override fun onUiThreadResponse(string: String) {
                var baseResponse: BaseResponse
                try {
                    baseResponse = gson.fromJson(string, BaseResponse::class.java)
                            ?: BaseResponse()
                } catch (e: Exception) {
                    baseResponse = BaseResponse()
                }
                baseResponse.message = baseResponse.message.ascii2native()
                bindVerifyView.onBindVerifyResponse(baseResponse)
            }
        })
    }

    /**
     * Requests a code for the new number; the request shape is identical to step 1 and only the
     * endpoint and method name differ.
     */
    override fun changeMobileStep3(mobile: String, verifyCodeView: VerifyCodeView) {
        val token = ZySDK.loginUser?.token ?: ""
        val req = VerifyTokenReq(token, mobile)
        httpRequest("$baseUrl/api/v1/ChangeMobileStep3.ashx", HttpPresenter.ChangeBindCodeMethod, req, object : BaseHttpClient.RequestCallback {
            override fun onUiThreadResponse(string: String) {
                sendVerifyCode(string, verifyCodeView)
            }
        })
    }

    /**
     * Submits the new number and the step-3 code, reusing BindVerifyReq from step 2 and the
     * bindMobile reply handler.
     */
    override fun changeMobileStep4(mobile: String, code: String, bindView: BindMobileView) {
        val token = ZySDK.loginUser?.token ?: ""
        val req = BindVerifyReq(code, mobile, token)
        httpRequest("$baseUrl/api/v1/ChangeMobileStep4.ashx", HttpPresenter.ChangeBindMethod, req, object : BaseHttpClient.RequestCallback {
            override fun onUiThreadResponse(string: String) {
                bindMobile(string, bindView)
            }
        })
    }

    /**
     * Parses the binding status for the current token, falling back to BindInfoRps.create() on
     * failure.
     */
    override fun getBindInfo(bindInfoView: BindInfoView) {
        val token = ZySDK.loginUser?.token ?: ""
        val req = TokenReq(token)
        httpRequest("$baseUrl/api/v1/GetBindingStatus.ashx", HttpPresenter.GetBindState, req, object : BaseHttpClient.RequestCallback {
            override fun onUiThreadResponse(string: String) {
                var rps: BindInfoRps
                try {
                    rps = gson.fromJson(string, BindInfoRps::class.java) ?: BindInfoRps.create()
                } catch (e: Exception) {
                    rps = BindInfoRps.create()
                }
                rps.message = rps.message.ascii2native()
                bindInfoView.onBindInfoResponse(rps)
            }
        })
    }

    /**
     * Sends the RechargeMethod name used by recharge but a different endpoint, so the URL, not the
     * method name, separates the two on the wire.
     */
    override fun mockRecharge(recharge: String, mockRechargeView: MockRechargeView) {
        val token = ZySDK.loginUser?.token ?: ""
        val req = MockPayReq(recharge, token)
        httpRequest("$baseUrl/api/v1/MockPay.ashx", HttpPresenter.RechargeMethod, req, object : BaseHttpClient.RequestCallback {
            override fun onUiThreadResponse(string: String) {
                var rps: MockRechargeRps
                try {
                    rps = gson.fromJson(string, MockRechargeRps::class.java)
                            ?: MockRechargeRps("")
                } catch (e: Exception) {
                    rps = MockRechargeRps("")
                }
                rps.message = rps.message.ascii2native()
                mockRechargeView.onMockRechargeResponse(rps)
            }
        })
    }

    /**
     * Called only from init's success branch. Whatever is parsed, including the
     * AntiAddictionRps("", "") fallback, is stored in ZySDK.antiAddiction; no message conversion
     * or view callback happens here.
     */
    private fun antiAddiction() {
        val channelId = ZySDK.appInfo?.channelId ?: ""
        httpRequest(connectorBaseUrl, HttpPresenter.antiAddictionMethod, AntiAddictionReq(channel, channelId), object : BaseHttpClient.RequestCallback {
            override fun onUiThreadResponse(string: String) {
                var rps: AntiAddictionRps
                try {
                    rps = gson.fromJson(string, AntiAddictionRps::class.java)
                            ?: AntiAddictionRps("", "")
                } catch (e: Exception) {
                    rps = AntiAddictionRps("", "")
                }
                ZySDK.antiAddiction = rps
            }
        })
    }

    /**
     * Sent to the connector root with the fixed channel and the app's channelId. Unlike the
     * main-backend handlers, this reply's message is passed on without ascii2native.
     */
    override fun infoReport(userId: String, identity: String, idNum: String, action: String, infoReportView: InfoReportView) {
        val channelId = ZySDK.appInfo?.channelId ?: ""
        val req = InfoReportReq(userId, identity, idNum, action, channel, channelId)
        httpRequest(connectorBaseUrl, HttpPresenter.infoReportMethod, req, object : BaseHttpClient.RequestCallback {
            override fun onUiThreadResponse(string: String) {
                var response: BaseResponse
                try {
                    response = gson.fromJson(string, BaseResponse::class.java) ?: BaseResponse()
                } catch (e: Exception) {
                    response = BaseResponse()
                }
                infoReportView.onInfoReportResponse(response)
            }
        })
    }

    /**
     * Another connector call, with userId, channel and channelId. The result, or
     * CheckRemainRps("") on failure, goes to the view as parsed.
     */
    override fun checkRemain(userId: String, checkRemainView: CheckRemainView) {
        val channelId = ZySDK.appInfo?.channelId ?: ""
        val req = CheckRemainReq(userId, channel, channelId)
        httpRequest(connectorBaseUrl, HttpPresenter.checkRemainMethod, req, object : BaseHttpClient.RequestCallback {
            override fun onUiThreadResponse(string: String) {
                var rps: CheckRemainRps

                try {
                    rps = gson.fromJson(string, CheckRemainRps::class.java) ?: CheckRemainRps("")
                } catch (e: Exception) {
                    rps = CheckRemainRps("")
                }
                checkRemainView.onCheckRemainResponse(rps)
            }
        })
    }

    /**
     * Shared reply handler for bindMobile and changeMobileStep4: it parses a BaseResponse with
     * fallback, converts the message and notifies BindMobileView. It is distinguished from the
     * public overload by its parameter types.
     */
    private fun bindMobile(string: String, bindView: BindMobileView) {
        var response: BaseResponse
        try {
            response = gson.fromJson(string, BaseResponse::class.java) ?: BaseResponse()
        } catch (e: Exception) {
            response = BaseResponse()
        }
        response.message = response.message.ascii2native()
        bindView.onBindMobileResponse(response)
    }

    /**
     * Shared by all five code-requesting calls, so a change here affects login, bind, register,
     * reset and change-mobile SMS replies alike.
     */
    private fun sendVerifyCode(string: String, verifyCodeView: VerifyCodeView) {
        var response: BaseResponse
        try {
            response = gson.fromJson(string, BaseResponse::class.java) ?: BaseResponse()
        } catch (e: Exception) {
            response = BaseResponse()
        }
        response.message = response.message.ascii2native()
        verifyCodeView.onVerifyCodeResponse(response)
    }

    /**
     * Shared by modifyPassword and resetPassword; both views receive the same BaseResponse
     * handling.
     */
    private fun modifyPwd(string: String, modifyPwdView: ModifyPwdView) {
        var response: BaseResponse
        try {
            response = gson.fromJson(string, BaseResponse::class.java) ?: BaseResponse()
        } catch (e: Exception) {
            response = BaseResponse()
        }
        response.message = response.message.ascii2native()
        modifyPwdView.onModifyPwdResponse(response)
    }

    /**
     * Single handler for every login-style reply. The view is notified in all cases, but the user
     * is stored only when action is "1" and code is "1".
     */
    private fun loginCallback(string: String, action: String, loginType: String, loginView: LoginView) {
        var response: LoginResponse
        try {
            response = gson.fromJson(string, LoginResponse::class.java) ?: LoginResponse.create()
        } catch (e: Exception) {
            response = LoginResponse.create()
        }
        response.message = response.message.ascii2native()
        if (action == "1" && response.code == "1") {
            // A server value of "3" is replaced with
            // LoginResponse.STATE_NOT_REAL_NAME_AUTHENTICATION, and any other value is kept.
            // loginType is then copied in from the caller, since the reply does not supply it
            // here.
            response.isidverify = if (response.isidverify == "3") LoginResponse.STATE_NOT_REAL_NAME_AUTHENTICATION else response.isidverify
            response.loginType = loginType
            ZySDK.loginUser = response//登录成功或用户绑定最新保存一下返回数据
            // Passes the existing ZySDK.loginUserList, or a new empty list if it is null, together
            // with the new user to saveLoginUser, then turns auto-login on. Both calls are skipped
            // when storePresenter is null, while ZySDK.loginUser is still set.
            ZySDK.storePresenter?.saveLoginUser(ZySDK.loginUserList ?: ArrayList(), response)
            ZySDK.storePresenter?.saveAutoLogin(true)
        }
        // Reached on success, failure and parse fallback alike, so the view must check the code
        // itself.
        loginView.onLoginResponse(response)
    }
}
