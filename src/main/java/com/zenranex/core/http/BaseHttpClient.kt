/*
 * Turns a BaseRequest into a signed query string and sends it as an asynchronous GET through one
 * OkHttp client shared by every instance. doGetAsync flattens the request with Gson, adds the
 * fixed parameters, signs the sorted pairs and then URL-encodes them. The reply body, or "" on
 * failure, is handed to the callback on the main looper.
 */
package com.zenranex.core.http

import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.zenranex.core.http.request.BaseRequest
import com.zenranex.core.utils.SysUtils
import java.io.IOException
import java.net.URLEncoder
import java.util.TreeMap
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Signed GET: the query holds every field of the request, method, version and appid, plus
 * sign = md5(params sorted by key as "k=v" joined by "&", followed by appKey).
 */
class BaseHttpClient(private val gson: Gson, private val version: String, private val appId: String, private val appKey: String) {

    interface RequestCallback {
        fun onUiThreadResponse(string: String)
    }

    companion object {
        private val client = OkHttpClient()
    }

    fun doGetAsync(url: String, method: String, request: BaseRequest, callback: RequestCallback) {
        val params = TreeMap<String, String>()
        for ((key, value) in gson.toJsonTree(request).asJsonObject.entrySet()) {
            // Null fields are left out of both the signature and the query.
            if (value.isJsonNull) continue
            // Strings and numbers go in as their plain value, while arrays and objects go in as
            // their JSON text.
            params[key] = if (value.isJsonPrimitive) value.asString else value.toString()
        }
        // These are added after the request fields, so a request field with one of these names is
        // replaced.
        params["method"] = method
        params["version"] = version
        params["appid"] = appId
        // The signature covers the raw values in key order, before encoding and before sign itself
        // is added. For example, a field uid=7 with method 201, version 1.0 and appid g is signed
        // as md5("appid=g&method=201&uid=7&version=1.0" + appKey).
        val sign = SysUtils.getMD5(params.entries.joinToString("&") { "${it.key}=${it.value}" } + appKey)
        params["sign"] = sign
        // Only values are encoded; keys go in exactly as Gson named them.
        val query = params.entries.joinToString("&") { "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}" }

        // The handler is bound to the main looper, so the callback runs on the main thread
        // whichever thread OkHttp answers on.
        val handler = Handler(Looper.getMainLooper())
        val httpRequest = Request.Builder().url("$url?$query").get().build()
        client.newCall(httpRequest).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                handler.post { callback.onUiThreadResponse("") }
            }

            override fun onResponse(call: Call, response: Response) {
                // A non-2xx status, a missing body and a read error all become "", so callers
                // cannot tell them apart from a network failure.
                val body = try {
                    response.use { if (it.isSuccessful) it.body()?.string() ?: "" else "" }
                } catch (e: IOException) {
                    ""
                }
                handler.post { callback.onUiThreadResponse(body) }
            }
        })
    }
}
