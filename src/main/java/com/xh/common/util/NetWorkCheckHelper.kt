/*
 * Guards actions against a missing network. Callers use the single shared instance, which checks
 * connectivity through NetWorkUtil and shows a toast when offline.
 */
package com.xh.common.util

/**
 * 操作前的网络检查
 */
class NetWorkCheckHelper private constructor() {

    companion object {
        private val INSTANCE = NetWorkCheckHelper()

        @JvmStatic
        fun getInstance(): NetWorkCheckHelper = INSTANCE
    }

    /**
     * 无网络时提示并返回 true
     */
    fun noNetWorkCheck(): Boolean {
        if (NetWorkUtil.isNetworkAvailable()) {
            return false
        }
        ToastUtils.showShort("当前网络不可用，请检查网络设置")
        // A result of true tells the caller to stop, and the toast has already been shown.
        return true
    }
}
