/*
 * The actions the start page calls: the login check, the micro-service address request, and a
 * trial check that answers through callbacks.
 */
package com.xh.lkrdstu.start.presenter

/**
 * 启动页业务
 */
interface IStartPagePresenter {
    fun checkLoginStatus()

    fun requestMicroService()

    /**
     * 检查学之路优选试用是否仍有效
     */
    fun checkTrialViewEnd(successCall: (Boolean) -> Unit, failedCall: (code: Int, msg: String?) -> Unit)
}
