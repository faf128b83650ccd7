/*
 * Callback for choosing or deleting a popup list entry, given its shown name and login data.
 */
package com.zenranex.zhuoyue.view

import com.zenranex.zhuoyue.model.data.response.LoginResponse

interface OnPopClickListener {

    fun onPopItemClick(showName: String, loginResponse: LoginResponse)

    fun onPopItemDelete(showName: String, loginResponse: LoginResponse)

}
