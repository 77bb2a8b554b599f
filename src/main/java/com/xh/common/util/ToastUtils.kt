/*
 * Shows toasts with the app-wide context. showLong and showLongSafe behave the same, and both use
 * the long duration.
 */
package com.xh.common.util

import android.os.Handler
import android.os.Looper
import android.widget.Toast

/**
 * Toast 工具；可在任意线程调用，非主线程时转到主线程显示。空内容不显示。
 */
object ToastUtils {

    @JvmStatic
    fun showShort(msg: CharSequence?) {
        show(msg, Toast.LENGTH_SHORT)
    }

    @JvmStatic
    fun showLong(msg: CharSequence?) {
        show(msg, Toast.LENGTH_LONG)
    }

    @JvmStatic
    fun showLongSafe(msg: CharSequence?) {
        show(msg, Toast.LENGTH_LONG)
    }

    private fun show(msg: CharSequence?, duration: Int) {
        if (msg.isNullOrEmpty()) {
            return
        }
        // Off the main thread, the toast is posted to the main looper, so it appears later rather
        // than during this call.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(Utils.getContext(), msg, duration).show()
        } else {
            Handler(Looper.getMainLooper()).post { Toast.makeText(Utils.getContext(), msg, duration).show() }
        }
    }
}
