/*
 * Reporting without waiting for an answer. report POSTs any map as the body and only logs the
 * outcome, so callers never learn whether it succeeded. reportPreViewed is one fixed use that
 * sends the recommendation id.
 */
package com.xh.lkrdstu.req

import com.xh.common.http.BaseRequestCallBack
import com.xh.common.http.HttpBusinessBaseReq
import com.xh.common.log.HLog
import com.xh.lkrdstu.bean.RecommendationBean
import com.xh.networkclient.HttpRequest

/**
 * 学习进度上报
 */
object TaskProgressReqManager {
    private const val TAG = "TaskProgressReqManager"

    /**
     * 课程库推荐资源被预览
     */
    fun reportPreViewed(bean: RecommendationBean) {
        report("/api/v1/study/recommendation/previewed", mapOf("recommendationId" to bean.id))
    }

    /**
     * POST 上报，结果只记日志
     */
    fun report(url: String, body: Map<String, Any?>) {
        // There is no retry. A failed report is written to the log at warning level with its code
        // and message, and then dropped.
        HttpBusinessBaseReq.baseHttpBusinessRequest(
            "",
            HttpRequest.RequestMethod.POST,
            url,
            body,
            object : BaseRequestCallBack<Any>() {
                override fun success(result: Any?) {
                    HLog.d(TAG, "上报成功 url=$url")
                }

                override fun failed(code: Int, msg: String?) {
                    HLog.w(TAG, "上报失败 url=$url code=$code msg=$msg")
                }
            }
        )
    }
}
