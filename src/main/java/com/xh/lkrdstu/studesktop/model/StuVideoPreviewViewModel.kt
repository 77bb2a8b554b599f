/*
 * Builds request bodies for playback reporting and passes each one to
 * TaskProgressReqManager.report. Every call is therefore a POST whose result is only logged. The
 * three material reports share the identity keys produced by material. The recommendation report
 * uses the bean id instead.
 */
package com.xh.lkrdstu.studesktop.model

import androidx.lifecycle.ViewModel
import com.xh.lkrdstu.bean.RecommendationBean
import com.xh.lkrdstu.req.TaskProgressReqManager

/**
 * 预览页的观看上报
 */
class StuVideoPreviewViewModel : ViewModel() {

    /**
     * 任务完成
     */
    fun reportTaskFinish(lessonMaterialId: String?, courseNo: String?, resourceId: String?) {
        // The body holds only the three identity keys.
        TaskProgressReqManager.report("/api/v1/study/task/finish", material(lessonMaterialId, courseNo, resourceId))
    }

    /**
     * 观看时长（毫秒）与当前观看位置（UploadNowProgressBean 的 JSON，播完时为空）
     */
    fun reportViewedTimeAndPlaybackTime(
        lessonMaterialId: String?, courseNo: String?, resourceId: String?, time: Long, progressJson: String
    ) {
        // The map + operator returns a new map. For example, the body carries lessonMaterialId,
        // courseNo, resourceId, viewedTime and viewedPoint. viewedPoint is sent as an empty string
        // when playback has finished.
        TaskProgressReqManager.report(
            "/api/v1/study/task/viewed-time",
            material(lessonMaterialId, courseNo, resourceId) + mapOf("viewedTime" to time, "viewedPoint" to progressJson)
        )
    }

    /**
     * 一段观看记录（StuCwpActionDetail 的 JSON）
     */
    fun reportViewedProgress(lessonMaterialId: String?, courseNo: String?, resourceId: String?, detailJson: String) {
        // detailJson is sent as a string value, not as a nested object.
        TaskProgressReqManager.report(
            "/api/v1/study/task/viewed-progress",
            material(lessonMaterialId, courseNo, resourceId) + mapOf("detail" to detailJson)
        )
    }

    /**
     * 课程库预览时长（毫秒）
     */
    fun reportPreViewedTime(bean: RecommendationBean, time: Long) {
        // The time is in milliseconds and goes out as a Long.
        TaskProgressReqManager.report(
            "/api/v1/study/recommendation/preview-time",
            mapOf("recommendationId" to bean.id, "previewTime" to time)
        )
    }

    /**
     * Null ids stay in the map as null values rather than being left out.
     */
    private fun material(lessonMaterialId: String?, courseNo: String?, resourceId: String?): Map<String, Any?> =
        mapOf("lessonMaterialId" to lessonMaterialId, "courseNo" to courseNo, "resourceId" to resourceId)
}
