/*
 * Holds the channel configuration read from the activity's meta-data and defines the hooks that a
 * channel connector overrides, nearly all of which do nothing here. onCreate fills the protected
 * fields that subclasses read in init. The lazily built exit dialog runs exitGame and then kills
 * the process. isFunctionSupported checks by reflection which hooks the ZenranexConnector class
 * declares itself. customService is the one hook with a body: it routes help desk requests by
 * funName to HelpBot and to the shared HelpBotUtil state.
 */
package com.zenranex.connector.base

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import com.example.HelpBot.HelpBot
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.zenranex.core.utils.getMetaData
import com.zenranex.core.utils.zenranexLog
import kotlin.system.exitProcess

open class BaseConnector(private val activity: Activity) {
    /**
     * Meta-data keys that onCreate reads into the fields below.
     */
    companion object{
        const val ZENRANEX_SDK_DEBUG = "zenranex_sdk_debug"
        const val ZENRANEX_GAME_ID = "zenranex_game_id"
        const val ZENRANEX_GAME_KEY = "zenranex_game_key"
        const val PUBLISH_CHANNEL_ID = "publish_channel_id"
        const val PUBLISH_CHANNEL = "publish_channel"
        const val PUBLISH_CHANNEL_VERSION = "publish_channel_version"
    }

    /**
     * 渠道的id，对应Locojoy中的channel_id
     */
    protected var channelId = ""

    /**
     * 渠道的名称,分包渠道名，对应Locojoy中的channel_name
     */
    protected var channel = ""

    /**
     * 游戏的id
     */
    protected var gameId = ""
    protected var gameKey = ""
    protected var version = ""

    /**
     * 是否是测试环境，对应Locojoy 中的Testing和Production
     */
    protected var debug = false

    /**
     * Built on first access and reused after that, so every show uses the same dialog tied to this
     * activity. Confirming calls exitGame before exitProcess(0), because nothing after exitProcess
     * runs.
     */
    protected val exitDialog: AlertDialog by lazy {
        AlertDialog.Builder(activity)
            .setTitle("退出提示")
            .setMessage("确定要退出当前游戏吗?")
            .setNegativeButton("取消") { _, _ ->
                println()
            }
            .setPositiveButton("退出") { _, _ ->
                exitGame()
                exitProcess(0)
            }
            .create()
    }

    /**
     * 生命周期，必须在activity生命周期里调用
     */
    open fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

    }

    open fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {

    }

    open fun onNewIntent(intent: Intent?) {

    }

    open fun onSaveInstanceState(outState: Bundle?) {

    }

    open fun onRestart() {

    }

    open fun onStop() {
    }

    open fun onStart() {

    }

    open fun onDestroy() {
    }

    open fun onResume() {
    }

    open fun onPause() {
    }

    /**
     * Subclasses must call super.onCreate before using these fields, because ZenranexConnector.init
     * reads gameId, channelId and debug.
     */
    open fun onCreate(savedInstanceState: Bundle?) {
        // Only the exact string "true" turns debug on; any other value, such as "TRUE" or "1",
        // leaves it false.
        debug = getMetaData(activity, ZENRANEX_SDK_DEBUG) == "true"//是否是debug模式，对应Locojoy环境的Testing和Production的区别
        gameId = getMetaData(activity, ZENRANEX_GAME_ID)
        gameKey = getMetaData(activity, ZENRANEX_GAME_KEY)
        channel = getMetaData(activity, PUBLISH_CHANNEL)
        channelId = getMetaData(activity, PUBLISH_CHANNEL_ID)//接入的Locojoy的渠道号
        version = getMetaData(activity, PUBLISH_CHANNEL_VERSION)
    }

    /**
     * 功能是否支持,能"动态"知道当前SDK支持的功能是否支持
     */
    open fun isFunctionSupported(func: String): Boolean {
        return try {
            // Only methods declared directly on ZenranexConnector are checked, not inherited ones.
            // A name matches regardless of parameters. If the class cannot be loaded, the result
            // is false.
            val clazz = Class.forName("com.zenranex.connector.ZenranexConnector")
            val functions = clazz.declaredMethods
            var exist = false
            // For example, "pay" gives true because ZenranexConnector overrides pay, while
            // "switchAccount" gives false because that class only inherits it.
            for (m in functions) {
                if (m.name == func) {
                    exist = true
                    break
                }
            }
            exist
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    protected fun connectorLog(msg: String) {
        zenranexLog("ZenranexConnector $msg")
    }


    open fun init(){}

    /**登陆接口，在该接口中调用当前渠道的登录管理类
     */
    open fun login(){}
    /**
     * 注销接口
     */
    open fun logout(){}
    open fun exit(){}

    /**
     * 设置额外的参数接口，如：切角色的时候调用等等
     */
    open fun recordRoleInf(params: Map<String, String>) {}

    /**支付接口，调后应将支付动作交由渠道
     */
    open fun pay(params: Map<String, String>){}
    open fun switchAccount(){}
    /**
     * 设置额外的参数接口，如：创建角色的时候调用等等
     */
    open fun createRole(params: Map<String, String>){}

    /**
     * 其他额外的参数接口，如：进入游戏的时候调用
     */
    open fun enterGame(params: Map<String, String>){}

    /**
     * 设置额外的参数接口，如： 进入游戏平台的时候调用
     */
    open fun enterPlatform(){}

    /**
     * 退出游戏时调用，退出对话框确认后会触发
     */
    open fun exitGame(){}

    /**
     * 客服处理，根据funName分发到HelpBot的各个操作
    * */
    open fun customService(params:Map<String,String>){
        val funName = params["funName"]
        val funParam = params["funParam"]
        // A missing or unknown funName matches no branch, so nothing happens.
        when (funName) {
            "initHelpBot" -> {
                val gson = Gson()
                val mapType = object : TypeToken<Map<String, Any>>() {}.type
                // funParam must hold a JSON object. Numbers in it come back from Gson as Double in
                // this untyped map.
                val map: Map<String, Any> = gson.fromJson(funParam, mapType)
                // userId is set before init because the login request started during
                // customServiceInit sends it as the uid value. A user_id that is absent or not a
                // string makes this cast throw.
                HelpBotUtil.instance.userId = map["user_id"] as String
                HelpBotUtil.instance.customServiceInit(activity)
            }
            "loginHelpBot" -> HelpBotUtil.instance.customServiceLogin()
            "showHelpBot" -> HelpBot.showConversation(activity)
            "eventHelpBot" -> {
                val gson = Gson()
                val mapType = object : TypeToken<Map<String, Any>>() {}.type
                val map: Map<String, Any> = gson.fromJson(funParam, mapType)
                // Each of user_id, level, vip_level and server_id must be present, since casting a
                // missing value to Any throws. Numbers arrive as Double, so {"level": 10} is sent
                // on as 10.0.
                val customMeta: MutableMap<String, Any> = HashMap()
                customMeta["user_id"] = map["user_id"] as Any
                customMeta["level"] = map["level"] as Any
                customMeta["vip_level"] = map["vip_level"] as Any
                customMeta["server_id"] = map["server_id"] as Any
                // channel_id always comes from the meta-data read in onCreate, never from
                // funParam.
                customMeta["channel_id"] = channelId
                HelpBot.updateCustomMeta(customMeta)
            }
        }
    }

    /**
     * 渠道的一些其他拓展接口
     */
    open fun otherFun(params:Map<String,String>){}

}
