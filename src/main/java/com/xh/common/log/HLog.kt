/*
 * Forwards debug, error, warning and verbose messages to android.util.Log. A null message is
 * logged as the text "null", because toString on a null value returns that.
 */
package com.xh.common.log

import android.util.Log

/**
 * 日志工具
 */
object HLog {

    @JvmStatic
    fun d(tag: String?, msg: String?) {
        Log.d(tag, msg.toString())
    }

    @JvmStatic
    fun e(tag: String?, msg: String?) {
        Log.e(tag, msg.toString())
    }

    @JvmStatic
    fun w(tag: String?, msg: String?) {
        Log.w(tag, msg.toString())
    }

    @JvmStatic
    fun v(tag: String?, msg: String?) {
        Log.v(tag, msg.toString())
    }
}
