/*
 * mContext is assigned before the parent onCreate runs, so code running there can already read it.
 */
package com.xh.common.base

import android.content.Context

/**
 * 业务应用基类：保存全局 Context
 */
open class BusinessApp : XHApplication() {

    companion object {
        lateinit var mContext: Context
    }

    override fun onCreate() {
        mContext = this
        super.onCreate()
    }
}
