/*
 * Formats a byte count in 1024-based steps with one decimal under Locale.US, so the separator is
 * always a dot; e.g. 1536 gives 1.5 KB and a negative size gives 0 B.
 */
package com.xh.basecommon.utils

import java.util.Locale

/**
 * 文件大小格式化
 */
object FileSizeUtil {

    /**
     * 字节数转可读大小，如 "512 B"、"1.5 MB"、"2.0 GB"
     */
    @JvmStatic
    fun formatFileSize(size: Long): String {
        val kb = 1024.0
        val mb = kb * 1024
        val gb = mb * 1024
        return when {
            size < kb -> "${size.coerceAtLeast(0)} B"
            size < mb -> String.format(Locale.US, "%.1f KB", size / kb)
            size < gb -> String.format(Locale.US, "%.1f MB", size / mb)
            else -> String.format(Locale.US, "%.1f GB", size / gb)
        }
    }
}
