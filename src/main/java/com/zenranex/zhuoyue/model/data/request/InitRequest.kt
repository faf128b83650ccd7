/*
 * Holds app and devicetype strings, with value equality and copy from the data class.
 */
package com.zenranex.zhuoyue.model.data.request

data class InitRequest(
    val app: String, val devicetype: String
) : ZyBaseRequest()
