package com.zenranex.zhuoyue.model.data

/**
 * 消耗数据
 */
data class ConsumeData(val pname: String, val pnum: String) : BasePayData()
