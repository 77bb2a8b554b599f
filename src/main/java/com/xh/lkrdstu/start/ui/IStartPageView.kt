package com.xh.lkrdstu.start.ui

/**
 * 启动页界面
 */
interface IStartPageView {
    /**
     * 已登录，继续启动流程
     */
    fun afterLoginCheck()

    /**
     * 微服务地址请求结束
     */
    fun requestMicroServiceDone(success: Boolean)
}
