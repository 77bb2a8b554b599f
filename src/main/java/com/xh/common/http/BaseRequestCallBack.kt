/*
 * HttpBaseReq calls only successCallBack and failedCallBack, so overriding those bypasses success
 * and failed; an empty response body arrives as a null result.
 */
package com.xh.common.http

/**
 * 请求回调。T 为响应体解析成的类型，取自具体回调类的泛型父类。
 * successCallBack/failedCallBack 默认转给 success/failed，子类覆盖任一对即可。
 */
abstract class BaseRequestCallBack<T> {

    open fun successCallBack(bean: T?) {
        success(bean)
    }

    open fun failedCallBack(code: Int, msg: String?) {
        failed(code, msg)
    }

    open fun success(result: T?) {
    }

    open fun failed(code: Int, msg: String?) {
    }
}
