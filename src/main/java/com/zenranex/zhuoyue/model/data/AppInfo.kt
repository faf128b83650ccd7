package com.zenranex.zhuoyue.model.data

/**
 * 游戏信息
 */
data class AppInfo(val appId: String, val appKey: String, val gameId: String,val channelId: String)
