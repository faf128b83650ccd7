/*
 * Reply to order creation: the shared code and message plus the order string, which stays "" when
 * the reply has none.
 */
package com.zenranex.connector.domestic.http.response

import com.zenranex.core.http.response.BaseResponse

open class BaseOrderRps : BaseResponse() {
    var order: String = ""
}
