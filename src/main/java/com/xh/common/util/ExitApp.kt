/*
 * Exits by asking AppManager to finish the activities it tracks.
 */
package com.xh.common.util

import com.xh.common.base.AppManager

/**
 * 退出应用：关闭所有页面
 */
object ExitApp {

    @JvmStatic
    fun exitApp() {
        AppManager.getAppManager().finishAllActivity()
    }
}
