/*
 * Looks up a resource address with one GET whose query carries the id, the enum constant's
 * declared name as the type, and the preview flag. When the request succeeds, the caller always
 * gets a SourceUrlInfo. If the response body is null, the caller gets one built from the requested
 * id with a null url. Failures pass the code and message through unchanged.
 */
package com.xh.lkrdstu.req

import com.xh.common.http.BaseRequestCallBack
import com.xh.common.http.HttpBusinessBaseReq
import com.xh.common.log.HLog
import com.xh.lkrdstu.base.ResourceType
import com.xh.networkclient.HttpRequest

object ResourceInfoReqManager {
    private const val TAG = "ResourceInfoReqManager"

    /**
     * 按资源id查询资源地址
     * @param isPreview 是否预览地址
     */
    fun getSourceUrlBySourceId(
        sourceId: String?,
        type: ResourceType,
        successInvoke: (SourceUrlInfo) -> Unit,
        failureInvoke: (Int, String?) -> Unit,
        isPreview: Boolean
    ) {
        // sourceId 为空时 url 含 "=null"，由 HttpBusinessBaseReq 以 -2 拦截
        val reqUrl = "/resource/api/v1/source/url?sourceId=$sourceId&type=${type.name}&preview=$isPreview"
        HLog.d(TAG, "查询资源地址 请求url=$reqUrl")
        HttpBusinessBaseReq.baseHttpBusinessRequest(
            "",
            HttpRequest.RequestMethod.GET,
            reqUrl,
            null,
            object : BaseRequestCallBack<SourceUrlInfo>() {
                override fun success(result: SourceUrlInfo?) {
                    // Because of this substitution, callers must check url for null rather than
                    // testing the object itself.
                    successInvoke(result ?: SourceUrlInfo(sourceId, null))
                }

                override fun failed(code: Int, msg: String?) {
                    failureInvoke(code, msg)
                }
            })
    }

    /**
     * Both fields default to null, which lets the success path above build an instance from the id
     * alone.
     */
    data class SourceUrlInfo(val sourceId: String? = null, val url: String? = null)
}
