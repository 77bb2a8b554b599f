/*
 * Checks whether another app is installed and whether its version code reaches a minimum, both
 * through one package lookup.
 */
package com.xh.lkrdstu.utils

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import androidx.core.content.pm.PackageInfoCompat

/**
 * 其他应用的安装与版本检查
 */
object AppUtil {

    /**
     * 应用是否已安装
     */
    fun isAppInstalled(context: Context?, packageName: String): Boolean {
        return getPackageInfo(context, packageName) != null
    }

    /**
     * 应用已安装且版本号不低于 minVersionCode
     */
    fun checkAppWithVersion(context: Context?, packageName: String, minVersionCode: Int): Boolean {
        val info = getPackageInfo(context, packageName) ?: return false
        // Uses the long version code, so the Int minimum is widened before comparing.
        return PackageInfoCompat.getLongVersionCode(info) >= minVersionCode
    }

    /**
     * Returns null for a null context or for a package the package manager does not find.
     */
    private fun getPackageInfo(context: Context?, packageName: String): PackageInfo? {
        context ?: return null
        return try {
            context.packageManager.getPackageInfo(packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }
    }
}
