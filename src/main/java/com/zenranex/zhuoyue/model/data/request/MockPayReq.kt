package com.zenranex.zhuoyue.model.data.request

/**
 * Holds charge and token strings, and copy() derives variants without mutation.
 */
data class MockPayReq(
    val charge: String,
    val token: String
) : ZyBaseRequest()
