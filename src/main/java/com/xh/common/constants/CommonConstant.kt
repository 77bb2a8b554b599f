package com.xh.common.constants

/**
 * 公共常量
 */
object CommonConstant {
    /**
     * 业务请求使用的微服务 id
     */
    const val APP_SERVICE_ID = "SA102001"

    /**
     * 请求地址所属班级 id（不区分班级时为 0）
     */
    const val CLASS_ID = 0
}
