/*
 * Gets a help desk token from a token service and uses it to log the current user into HelpBot.
 * customServiceInit installs HelpBot and then calls customServiceLogin. That method builds a JSON
 * body from userId, posts it through OkHttpUtils, pulls the token out of the reply on the main
 * thread and passes it to HelpBot.login. userId and the token live in the companion object named
 * instance, so every caller shares one copy, and userId must be set before a login starts.
 * Failures along the way are only printed or logged, with no retry.
 */
package com.zenranex.connector.base

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.example.HelpBot.HelpBot
import com.example.HelpBot.core.HelpBotCallback
import com.example.HelpBot.core.HelpBotConfig
import com.example.HelpBot.core.HelpBotErrorCode
import com.zenranex.core.utils.zenranexLog
import okhttp3.MediaType
import okhttp3.RequestBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class HelpBotUtil {
    companion object instance{
        var userId = ""
        /**
         * Holds the last token extracted; it is set to an empty string when the reply carries
         * none.
         */
        private var helpBotToken = ""

        // 生成Token的服务器地址
        private const val SERVER_URL = "https://token-service.example/mt2/generate_token"

        fun customServiceInit(activity: Activity){
            //在开发者中心复制ChannelId
            val helpBotConfig: HelpBotConfig = HelpBotConfig.Builder()
                .channelId("YOUR_HELPBOT_CHANNEL_ID")
                .domain("helpdesk.example")
                .fullPrivacyMode(false)
                .enableSseNotification(true)
                .build()
            HelpBot.install(activity, helpBotConfig)
            println("HelpBot.install")
            // 获取Token并登录HelpBot
             customServiceLogin()
        }


        /**
         * With userId "42" the body is {"identities":[{"identifier":"uid","value":"42"}]}.
         */
        @Throws(JSONException::class)
        fun buildJsonRequestBody(): RequestBody  {
            // 1. 创建JSON对象
            val jsonObject = JSONObject()

            // 2. 创建identities数组
            val identitiesArray = JSONArray()

            // 3. 创建第一个identity对象
            val identityObject = JSONObject().apply {
                put("identifier", "uid")           // 标识符类型
                put("value", userId)   // 用户ID的值
            }

            // 4. 将identity对象添加到数组
            identitiesArray.put(identityObject)

            // 5. 将数组添加到根JSON对象
            jsonObject.put("identities", identitiesArray)

            // 6. 生成JSON字符串
            val jsonString = jsonObject.toString()

            // 7. 返回RequestBody
            val mediaType = MediaType.get("application/json; charset=utf-8")
            // The charset in the media type makes OkHttp encode the string as UTF-8.
            return RequestBody.create(mediaType, jsonString)
        }

        fun customServiceLogin(){
            try {

                // This try only catches failures from building the body or starting the call;
                // network and HTTP errors arrive later through onFailure instead.
                OkHttpUtils.postRequest(
                    url = SERVER_URL,
                    jsonBody = buildJsonRequestBody(),
                    callback = object : OkHttpUtils.PostCallback {
                        // OkHttpUtils delivers this on OkHttp's background thread, so the Handler
                        // post moves token handling and HelpBot.login onto the main thread.
                        override fun onSuccess(response: String?) {
                            // 使用Handler切换到主线程
                            Handler(Looper.getMainLooper()).post {
                                // A null body or a reply without a token leaves helpBotToken
                                // empty, and that empty value is still passed to HelpBot.login.
                                helpBotToken = response?.let { extractTokenFromResponse(it) } ?: ""
                                println("helpBotToken updated")

                                // 登录HelpBot
                                val loginOptions = HashMap<String, Any>()
                                loginOptions["full_privacy_enabled"] = false

                               HelpBot.login(helpBotToken, loginOptions, object :
                                    HelpBotCallback<Void> {

                                    override fun onSuccess(result: Void?) {
                                        // 登录成功
                                        zenranexLog("HelpBot.login: onSuccess. ")
                                    }

                                    override fun onFailure(errorCode: HelpBotErrorCode, errorMessage: String) {
                                        // 登录失败
                                        zenranexLog("HelpBot.login: onFailure  " + errorMessage)

                                    }
                                })
                            }
                        }

                        // Covers both connection errors and non-success HTTP codes from
                        // OkHttpUtils; the stored token and login state stay as they were.
                        override fun onFailure(e: Exception?) {
                            // 回调到主线程输出失败信息
                            Handler(Looper.getMainLooper()).post {
                                println("Token生成失败")
                            }
                        }
                    }
                )

            } catch (e: Exception) {
                println("构造请求失败: ${e.message}")
            }
        }
        /**
         * 从响应中提取token值
         * @param responseJson 服务器返回的JSON字符串
         * @return token值，如果解析失败则返回null
         */
        fun extractTokenFromResponse(responseJson: String): String? {
            return try {
                val jsonObject = JSONObject(responseJson)
                // getString throws when the token field is missing, and the constructor throws on
                // text that is not a JSON object; both cases end in null.
                jsonObject.getString("token")
            } catch (e: Exception) {
                println("解析Token失败")
                null
            }
        }
    }
}
