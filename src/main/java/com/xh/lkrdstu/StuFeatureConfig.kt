/*
 * Holds the video cache permission code and the current user's flag.
 */
package com.xh.lkrdstu

object StuFeatureConfig {
    /**
     * 缓存视频功能的权限码
     */
    const val CACHE_VIDEO_PERMISSION_CODE = "VIDEO_CACHE"

    /**
     * 当前登录用户是否拥有缓存视频权限
     */
    var hasCachePermission: Boolean = false
}
