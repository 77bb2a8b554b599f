/*
 * Formats durations and dates as display strings. Negative durations are clamped to zero and any
 * part below one second is dropped. Locale.US keeps the digits ASCII whatever the device locale.
 */
package com.xh.common.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 时间格式工具
 */
object TimeUtil {

    /**
     * 毫秒转播放时间：不足一小时 "mm:ss"，否则 "HH:mm:ss"
     */
    @JvmStatic
    fun getGapTime(ms: Int): String {
        // Example: 3,725,000 ms is 3725 s, which is 1 h 2 min 5 s and gives 01:02:05. 65,000 ms
        // gives 01:05.
        val totalSeconds = ms.coerceAtLeast(0) / 1000
        val hours = totalSeconds / 3600
        val minutes = totalSeconds % 3600 / 60
        val seconds = totalSeconds % 60
        return if (hours > 0) {
            String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds)
        } else {
            String.format(Locale.US, "%02d:%02d", minutes, seconds)
        }
    }

    /**
     * 日期转 "yyyy-MM-dd HH:mm"
     */
    @JvmStatic
    fun getYear2MinuteFromDate(date: Date): String {
        // A new formatter is created on each call and formats in the device's default time zone.
        return SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(date)
    }

    /**
     * 毫秒转时长：不足一分钟 "N秒"，否则 "M分N秒"（整分钟为 "M分"）
     */
    @JvmStatic
    fun getMinuteOrSecondTime(millis: Long): String {
        val totalSeconds = millis.coerceAtLeast(0) / 1000
        val minutes = totalSeconds / 60
        val seconds = totalSeconds % 60
        return when {
            // Example: 125,000 ms is 2 min 5 s and gives 2分5秒. 120,000 ms gives 2分, and 999 ms
            // gives 0秒.
            minutes == 0L -> "${seconds}秒"
            seconds == 0L -> "${minutes}分"
            else -> "${minutes}分${seconds}秒"
        }
    }
}
