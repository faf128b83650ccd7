/*
 * Pairs an integer isbind value with a mobile string on top of BaseResponse.
 */
package com.zenranex.zhuoyue.model.data.response

import com.zenranex.core.http.response.BaseResponse

data class VerifyIsBindRps(val isbind: Int, val mobile: String) : BaseResponse() {

    companion object {
        /**
         * It is the only isbind value given a name here.
         */
        const val BIND = 1
    }


}
