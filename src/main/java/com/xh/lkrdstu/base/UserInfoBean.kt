/*
 * Keeps the logged-in user's profile in process-wide mutable fields, which initUserInfo fills from
 * the platform's user record. The same call copies the student and school ids into the shared
 * classroom config. It also sets whether video caching is allowed, based on the user's permission
 * codes.
 */
package com.xh.lkrdstu.base

import android.content.Context
import com.xh.basecommon.StudentClassRoomConfig
import com.xh.lkrdstu.StuFeatureConfig
import com.xuehai.provider.core.db.CPVDUserData

/**
 * 当前登录用户信息，登录检查时从平台用户读入
 */
object UserInfoBean {
    var mUserId: String? = null
    var userName: String? = null
    var mSex: String? = null
    var mSchoolId: Int? = null
    var mSchoolName: String? = null
    var className: String? = null
    var avator: String? = null
    var mEnvironment: Int = 0

    /**
     * 读取平台登录用户；未登录返回 false
     */
    fun initUserInfo(context: Context): Boolean {
        // When no user is returned, the fields keep whatever values they held before.
        val user = CPVDUserData.getUser(context) ?: return false
        mUserId = user.userId
        userName = user.userName
        mSex = user.sex
        mSchoolId = user.schoolId
        mSchoolName = user.schoolName
        className = user.className
        avator = user.avatar
        mEnvironment = user.environment
        // A missing or non-numeric user id becomes 0; for example "abc" gives 0L.
        StudentClassRoomConfig.getInstance().studentId = user.userId?.toLongOrNull() ?: 0L
        StudentClassRoomConfig.getInstance().stuSchoolId = user.schoolId
        // 权限码中有缓存视频权限时开放视频缓存
        StuFeatureConfig.hasCachePermission =
            user.permissionCodes?.contains(StuFeatureConfig.CACHE_VIDEO_PERMISSION_CODE) == true
        return true
    }
}
