/*
 * Keeps remembered login accounts as a JSON array in one file per game id under the app's files
 * directory, read and written with Gson. getLoginUserList loads the whole array. Callers then pass
 * that same list to saveLoginUser or deleteLoginUser, which change it in place and overwrite the
 * entire file from it. An entry is identified by the pair of realaccountname and loginType, so one
 * account can appear once for each login type.
 */
package com.zenranex.zhuoyue.presenter

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.zenranex.zhuoyue.model.data.response.LoginResponse
import java.io.File
import java.io.FileReader
import java.io.FileWriter

class DataStorePresenterImpl(context: Context, gameId: String) : DataStorePresenter {

    // In the app's own storage: the users' passwords are in the file
    private val dir =
        context.filesDir.absolutePath + "/.ljsdk/.userinfo"

    /**
     * The game id is part of the file name, so each game keeps its own account list, e.g. gameId
     * "7" gives zhuoyue_user_7.json.
     */
    private val userNewFile = "$dir/zhuoyue_user_$gameId.json"

    private val gson = Gson()

    /**
     * A failure to read returns a fresh empty list instead of throwing, whether the file is
     * missing on first run or the JSON cannot be parsed.
     */
    override fun getLoginUserList(): ArrayList<LoginResponse> {
        return try {
            JsonReader(FileReader(userNewFile)).use { jsonReader ->
                gson.fromJson(jsonReader, object : TypeToken<ArrayList<LoginResponse>>() {}.type)
            }
        } catch (e: Exception) {
            ArrayList()
        }
    }

    override fun deleteLoginUser(loginUserList: ArrayList<LoginResponse>, newLoginUser: LoginResponse) {
        // Only the first entry that matches both realaccountname and loginType is removed; when
        // nothing matches, the file is left as it is.
        val oldLoginResponse =
            loginUserList.firstOrNull { it.realaccountname == newLoginUser.realaccountname && it.loginType == newLoginUser.loginType }
        if (oldLoginResponse != null) {
            loginUserList.remove(oldLoginResponse)
            // The file is overwritten with whatever the caller's list now holds, so that list
            // should be the one returned by getLoginUserList.
            FileWriter(File(userNewFile)).use {
                gson.toJson(loginUserList, it)
            }
        }
    }

    override fun saveLoginUser(loginUserList: ArrayList<LoginResponse>, newLoginUser: LoginResponse) {
        val oldLoginResponse =
            loginUserList.firstOrNull { it.realaccountname == newLoginUser.realaccountname && it.loginType == newLoginUser.loginType }
        // Fields the new login left null are copied from the stored entry: the password for mobile
        // logins, the third-party nickname for any other type. For example, a mobile re-login with
        // a null password keeps the saved password.
        if (oldLoginResponse != null) {
            if (newLoginUser.loginType == HttpPresenter.MOBILE_LOGIN) {//手机号登录
                if (newLoginUser.password == null) {
                    newLoginUser.password = oldLoginResponse.password
                }
            } else {
                if (newLoginUser.thirdnickname == null) {
                    newLoginUser.thirdnickname = oldLoginResponse.thirdnickname
                }
            }
            loginUserList.remove(oldLoginResponse)
        }
        // A re-saved account moves to the end of the list, so the latest login is stored last.
        loginUserList.add(newLoginUser)
        // Creates the directory on the first save so that FileWriter can open the file.
        File(dir).mkdirs()
        FileWriter(File(userNewFile)).use {
            gson.toJson(loginUserList, it)
        }
    }

    override fun getAutoLogin(): Boolean {
        return false
    }

    override fun saveAutoLogin(autoLogin: Boolean) {
        println()
    }

    override fun getUserAgree(): Boolean {
        return false
    }

    override fun saveUserAgree(agree: Boolean) {
        println()
    }
}
