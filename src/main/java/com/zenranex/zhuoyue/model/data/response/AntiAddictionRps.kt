/*
 * Holds the server's anti-addiction switch and message interval as strings; compare fcm_enable
 * against the companion's "1"/"0" constants.
 */
package com.zenranex.zhuoyue.model.data.response

import com.zenranex.core.http.response.BaseResponse

/**
 * 防沉迷实体
 */
data class AntiAddictionRps(
    /**
     * 0: 防沉迷当前为关闭状态 1: 防沉迷当前为开启状态
     */
    val fcm_enable:String,
    /**
     * 防沉迷消息循环间隔
     */
    val fcm_interval:String,
):BaseResponse() {
    companion object{
        const val ANTI_ADDICTION_OPEN = "1"
        const val ANTI_ADDICTION_CLOSE = "0"
    }

    /**
     * Shows only the two declared fields, with hyphenated labels.
     */
    override fun toString(): String =
        "AntiAddictionRps(fcm-enable=$fcm_enable, fcm-interval=$fcm_interval)"
}
