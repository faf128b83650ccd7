/*
 * Callback a view implements to receive a LoginResponse after login.
 */
package com.zenranex.zhuoyue.view

import com.zenranex.zhuoyue.model.data.response.LoginResponse

interface LoginView {

    fun onLoginResponse(response: LoginResponse)
}
