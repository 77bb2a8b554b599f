/*
 * Makes sure the app has camera permission before running a callback. On Android 9 and lower it
 * also needs external storage write permission. Only the permissions not yet granted are
 * requested. If none are missing, the callback runs at once. Otherwise a one-off launcher is
 * registered on the activity's result registry and asks for just the missing ones.
 */
package com.xh.common.util

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import java.util.concurrent.atomic.AtomicInteger

/**
 * 运行时权限：相机和存储（存储只在 Android 9 及以下需要申请）
 */
object PermissionReqManager {

    /**
     * Supplies a distinct registry key for each request, so overlapping requests don't share a
     * launcher.
     */
    private val nextKey = AtomicInteger()

    private fun allPermissions(): Array<String> =
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        } else {
            arrayOf(Manifest.permission.CAMERA)
        }

    /**
     * 权限都已授予时直接回调；否则通过 activity 申请，全部授予后回调，有拒绝则不回调
     */
    fun checkAllPermission(activity: ComponentActivity, onGranted: () -> Unit) {
        val missing = allPermissions().filter {
            ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isEmpty()) {
            onGranted()
            return
        }
        // Kept in a nullable var so the result callback, written before register returns, can
        // unregister its own launcher once the answer arrives.
        var launcher: ActivityResultLauncher<Array<String>>? = null
        val request = activity.activityResultRegistry.register(
            "PermissionReqManager#" + nextKey.incrementAndGet(),
            ActivityResultContracts.RequestMultiplePermissions()
        ) { result ->
            launcher?.unregister()
            // Only the permissions that were missing are checked. If any was denied, onGranted is
            // not called and the request is not retried.
            if (missing.all { result[it] == true }) {
                onGranted()
            }
        }
        launcher = request
        request.launch(missing.toTypedArray())
    }
}
