package com.zenranex.core.http.request

/**
 * Base of every signed request. Gson writes each field of a subclass into the query.
 */
open class BaseRequest
