/*
 * Converts JSON text to objects and objects to JSON text, using one Gson instance shared by both
 * directions.
 */
package com.xh.common.util

import com.google.gson.Gson

/**
 * JSON 工具
 */
object GsonUtil {

    private val gson = Gson()

    /**
     * 解析失败或 json 为空时返回 null
     */
    @JvmStatic
    fun <T> fromJson(clazz: Class<T>, json: String?): T? {
        if (json.isNullOrEmpty()) {
            return null
        }
        return try {
            // Any exception thrown while parsing, such as malformed JSON or a type mismatch,
            // becomes null instead of reaching the caller.
            gson.fromJson(json, clazz)
        } catch (e: Exception) {
            null
        }
    }

    @JvmStatic
    fun toJsonStr(obj: Any?): String = gson.toJson(obj)
}
