package com.zenranex.connector.base

/**定义的一些统一回调*/
interface ConnectorListener {
    /**初始化成功回调*/
    fun onInitSuccess(channel: String)

    /**登陆成功回调，封装了渠道信息
     *
     * @param channel 渠道id
     * @param userId 用户id，在该平台（渠道）的唯一标识
     * @param session 用户token
     * @param ext 存储一些平台（渠道）可能会返回的参数
     */
    fun onLoginSuccess(channel: String, userId: String, session: String, ext: Map<String, String>?)

    /**登陆失败回调*/
    fun onLoginFailed(channel: String, ext: Map<String, String>?)

    /**切换帐号成功回调*/
    fun onSwitchAccountSuccess(channel: String, userId: String, session: String, ext: Map<String, String>?)

    /**游戏登出成功回调*/
    fun onLogoutSuccess()

    /**支付成功回调*/
    fun onPaySuccess(order: String)

    /**支付失败回调**/
    fun onPayFailed(order: String)

    /**扩展参数回调*/
    fun onExtendParam(param: String)
}
