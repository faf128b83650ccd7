/*
 * Declares how the SDK stores remembered login accounts and the user-agreement and auto-login
 * flags, whatever the storage behind them.
 */
package com.zenranex.zhuoyue.presenter

import com.zenranex.zhuoyue.model.data.response.LoginResponse

interface DataStorePresenter {
    fun getUserAgree(): Boolean
    fun saveUserAgree(agree: Boolean)

    fun getAutoLogin(): Boolean
    fun saveAutoLogin(autoLogin: Boolean)

    fun getLoginUserList(): ArrayList<LoginResponse>
    fun deleteLoginUser(loginUserList: ArrayList<LoginResponse>, newLoginUser: LoginResponse)
    fun saveLoginUser(loginUserList: ArrayList<LoginResponse>, newLoginUser: LoginResponse)
}
