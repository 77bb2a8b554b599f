/*
 * Reads the app-wide context from BusinessApp and resolves dimensions and the version code through
 * it. getDimension rounds to whole pixels, giving at least 1 for any nonzero size.
 */
package com.xh.common.util

import android.content.Context
import android.os.Build
import androidx.annotation.DimenRes
import com.xh.common.base.BusinessApp

/**
 * 常用工具：全局 Context、尺寸、版本号
 */
object Utils {

    @JvmStatic
    fun getContext(): Context = BusinessApp.mContext

    /**
     * 尺寸资源的像素值
     */
    @JvmStatic
    fun getDimension(@DimenRes id: Int): Int = getContext().resources.getDimensionPixelSize(id)

    /**
     * 应用版本号，取不到时为空串
     */
    @JvmStatic
    @Suppress("DEPRECATION")
    fun getAppVersionCode(): String {
        return try {
            val context = getContext()
            val info = context.packageManager.getPackageInfo(context.packageName, 0)
            // From Android 9 the long version code is read; older systems use the int field. Any
            // exception, such as the package lookup failing, gives an empty string.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode.toString() else info.versionCode.toString()
        } catch (e: Exception) {
            ""
        }
    }
}
