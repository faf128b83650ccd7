/*
 * Stores the same remembered-account list as DataStorePresenterImpl, plus the user-agreement and
 * auto-login flags, in the private SharedPreferences file "zhuoyue_sdk" under the keys user_agree,
 * auto_login and login_user. The account list is kept as a single Gson JSON string. Callers read
 * it with getLoginUserList and hand it back to saveLoginUser or deleteLoginUser, which change it
 * in place and write it back whole. Every write goes through apply, which updates memory at once
 * and writes to disk in the background.
 */
package com.zenranex.zhuoyue.presenter

import android.content.Context
import androidx.core.content.edit
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.zenranex.zhuoyue.model.data.response.LoginResponse

class DataStorePresenterImpl2(context: Context) : DataStorePresenter {

    private val sp = context.getSharedPreferences("zhuoyue_sdk", Context.MODE_PRIVATE)

    private val gson = Gson()

    /**
     * Both flags read as false until they are first saved.
     */
    override fun getUserAgree(): Boolean {
        return sp.getBoolean("user_agree", false)
    }

    override fun saveUserAgree(agree: Boolean) {
        sp.edit().putBoolean("user_agree", agree).apply()
    }

    override fun getAutoLogin(): Boolean {
        return sp.getBoolean("auto_login", false)
    }

    override fun saveAutoLogin(autoLogin: Boolean) {
        sp.edit().putBoolean("auto_login", autoLogin).apply()
    }

    override fun getLoginUserList(): ArrayList<LoginResponse> {
        return try {
            // A missing key reads as "[]", which parses to an empty list; JSON that cannot be
            // parsed is logged and also yields an empty list.
            gson.fromJson<ArrayList<LoginResponse>>(
                sp.getString("login_user", "[]"),
                object : TypeToken<ArrayList<LoginResponse>>() {}.type
            )
        } catch (e: Exception) {
            e.printStackTrace()
            ArrayList()
        }
    }

    override fun deleteLoginUser(loginUserList: ArrayList<LoginResponse>, newLoginUser: LoginResponse) {
        // An entry matches on the same pair as in the file version: realaccountname plus
        // loginType.
        val oldLoginResponse =
            loginUserList.firstOrNull { it.realaccountname == newLoginUser.realaccountname && it.loginType == newLoginUser.loginType }
        if (oldLoginResponse != null) {
            loginUserList.remove(oldLoginResponse)
            val oldUserListJson = gson.toJson(loginUserList)
            // The androidx edit block applies its change asynchronously by default, just like the
            // explicit apply calls above.
            sp.edit {
                putString("login_user", oldUserListJson)
            }
        }
    }

    override fun saveLoginUser(loginUserList: ArrayList<LoginResponse>, newLoginUser: LoginResponse) {
        val oldLoginResponse =
            loginUserList.firstOrNull { it.realaccountname == newLoginUser.realaccountname && it.loginType == newLoginUser.loginType }
        // Unlike the file version, both the password and the third-party nickname are carried over
        // when null, whatever the login type.
        if (oldLoginResponse != null) {
            if (newLoginUser.password == null) {
                newLoginUser.password = oldLoginResponse.password
            }
            if (newLoginUser.thirdnickname == null) {
                newLoginUser.thirdnickname = oldLoginResponse.thirdnickname
            }
            loginUserList.remove(oldLoginResponse)
        }
        // Inserting at index 0 keeps the most recently saved account first, e.g. saving B into [A,
        // B] gives [B, A].
        loginUserList.add(0, newLoginUser)
        val oldUserListJson = gson.toJson(loginUserList)
        sp.edit {
            putString("login_user", oldUserListJson)
        }
    }
}
