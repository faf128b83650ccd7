/*
 * Callbacks through which the SDK reports login, logout, exit and other outcomes to the host.
 */
package com.zenranex.zhuoyue

/**
 * @des 卓越回调接口类
 */
interface ZySDKListener {
    fun initSuccess()
    fun paySuccess()
    fun payFailed()
    fun loginSuccess(uid:String,session:String)
    fun logoutSuccess()
    fun exitSuccess()
}
