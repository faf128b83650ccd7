/*
 * Sends a JSON POST asynchronously with OkHttp and reports the outcome through PostCallback, whose
 * methods run on OkHttp's background thread rather than the caller's. Each call builds its own
 * client, with a 10 second connect timeout and a 30 second read timeout.
 */
package com.zenranex.connector.base

import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

class OkHttpUtils {

    // 回调接口
    interface PostCallback {
        fun onSuccess(response: String?)
        fun onFailure(e: Exception?)
    }
    companion object instance{

        fun postRequest(url: String, jsonBody: RequestBody, callback: PostCallback) {
            // 创建OkHttpClient实例
            val client = OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build()

            //构造请求
            val request = Request.Builder()
                .url(url)
                .post(jsonBody)
                .addHeader("Content-Type", "application/json")
                .build()
            // 异步执行
            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    callback.onFailure(e)
                }

                override fun onResponse(call: Call, response: Response) {
                    response.use {
                        if (it.isSuccessful) {
                            // Any 2xx code counts as success. The body is read as a string, or
                            // null if it is absent, before use closes the response.
                            callback.onSuccess(it.body()?.string())
                        } else {
                            // Other codes become a failure; for example, a 500 reply gives
                            // "Unexpected code 500".
                            callback.onFailure(IOException("Unexpected code " + it.code()))
                        }
                    }
                }
            })
        }
    }

}
