package com.xh.lkrdstu.studesktop.bean

/**
 * 观看位置：总时长与当前位置（毫秒），以 JSON 作为 viewedPoint 上报
 */
data class UploadNowProgressBean(val duration: Int, val currProgress: Int)
