/*
 * Reports connectivity by asking the system ConnectivityManager, obtained through the app-wide
 * context, whether its active network is connected.
 */
package com.xh.common.util

import android.content.Context
import android.net.ConnectivityManager

/**
 * 网络状态
 */
object NetWorkUtil {

    /**
     * 当前是否有可用（已连接）的网络
     */
    @JvmStatic
    @Suppress("DEPRECATION")
    fun isNetworkAvailable(): Boolean {
        val manager = Utils.getContext().getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return false
        // When there is no active network the value is null, which does not equal true, so the
        // result is false.
        return manager.activeNetworkInfo?.isConnected == true
    }
}
