/*
 * mMainHandler is one main-looper Handler shared across the process; onCreate runs the parent
 * setup first, then registers the AppManager singleton for Activity lifecycle callbacks.
 */
package com.xh.common.base

import android.os.Handler
import android.os.Looper
import com.xh.xhcore.common.base.XhBaseApplication

/**
 * 应用基类：主线程 Handler，登记 Activity 生命周期供 AppManager 取当前页面。
 */
open class XHApplication : XhBaseApplication() {

    companion object {
        @JvmField
        val mMainHandler: Handler = Handler(Looper.getMainLooper())
    }

    override fun onCreate() {
        super.onCreate()
        registerActivityLifecycleCallbacks(AppManager.getAppManager())
    }
}
