/*
 * Builds the login string passed to web pages: a JSON object holding the current user's
 * accessToken, or an empty string when there is no token.
 */
package com.xh.lkrdstu.utils

import com.google.gson.JsonObject
import com.xh.common.util.Utils
import com.xuehai.provider.core.db.CPVDUserData

object WebUtils {

    /**
     * 网页登录参数：平台用户 accessToken 的 json，如 {"accessToken":"..."}；未登录时为空串
     */
    @JvmStatic
    fun getAuthInfo(): String {
        val accessToken = CPVDUserData.getUser(Utils.getContext())?.accessToken
        if (accessToken.isNullOrEmpty()) {
            return ""
        }
        return JsonObject().apply { addProperty("accessToken", accessToken) }.toString()
    }
}
