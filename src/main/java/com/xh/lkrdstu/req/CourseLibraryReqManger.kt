/*
 * Sends three course-library requests through HttpBusinessBaseReq.baseHttpBusinessRequest, always
 * with an empty first argument. The learning-status query is a GET whose parameters go in the
 * query string. Redo and enhance-practice are POSTs whose body is a data class built from the
 * arguments. Each request reads UserInfoBean.mUserId at the moment of the call. All three wrap the
 * caller's lambdas in ResourceListCallBack, so each one reports a resource list on success and
 * only a message on failure.
 */
package com.xh.lkrdstu.req

import com.xh.common.http.BaseRequestCallBack
import com.xh.common.http.HttpBusinessBaseReq
import com.xh.common.log.HLog
import com.xh.lkrdstu.base.UserInfoBean
import com.xh.networkclient.HttpRequest

/**
 * 课程库：讲次学习状态、重做作业、生成强化练习
 */
object CourseLibraryReqManger {
    private const val TAG = "CourseLibraryReqManger"

    /**
     * 查询讲次下各资源的学习状态
     * @param planId 计划id
     * @param nodeId 讲次（二级目录）id
     */
    fun getCourseLibraryLearn(
        planId: String,
        nodeId: String?,
        successInvoke: (List<CourseLibraryResource>?) -> Unit,
        failureInvoke: (String?) -> Unit
    ) {
        // String templates write a null nodeId as the text null, so the query becomes nodeId=null
        // rather than dropping the parameter. The user id is read here on every call, not cached.
        val reqUrl = "/precise/api/v1/course_library/learn?userId=${UserInfoBean.mUserId}&planId=$planId&nodeId=$nodeId"
        HLog.d(TAG, "查询学习状态 请求url=$reqUrl")
        HttpBusinessBaseReq.baseHttpBusinessRequest(
            "",
            HttpRequest.RequestMethod.GET,
            reqUrl,
            null,
            ResourceListCallBack(successInvoke, failureInvoke)
        )
    }

    /**
     * 重做作业
     */
    fun getCourseLibraryWorkRedo(
        planId: String,
        nodeId: String?,
        paperId: String?,
        resourceId: String?,
        successInvoke: (List<CourseLibraryResource>?) -> Unit,
        failureInvoke: (String?) -> Unit
    ) {
        // The body is built fresh on every call. The user id is whatever mUserId holds at that
        // moment.
        val reqBean = WorkRedoReqBean(UserInfoBean.mUserId, planId, nodeId, paperId, resourceId)
        // The log shows the data class toString, which lists every field by name and value.
        HLog.d(TAG, "重做作业 请求url=/precise/api/v1/course_library/work/redo reqBean=$reqBean")
        HttpBusinessBaseReq.baseHttpBusinessRequest(
            "",
            HttpRequest.RequestMethod.POST,
            "/precise/api/v1/course_library/work/redo",
            reqBean,
            ResourceListCallBack(successInvoke, failureInvoke)
        )
    }

    /**
     * 生成学生强化练习（作业）
     */
    fun createStuStudyEnhancePractices(
        textBookVersion: Int,
        subject: Int?,
        bookId: String?,
        stage: Int?,
        lectureNo: String?,
        paperId: String?,
        planName: String?,
        planType: String?,
        resourceId: String?,
        scheduleStructure: String?,
        startDate: String?,
        endDate: String?,
        successInvoke: (List<CourseLibraryResource>?) -> Unit,
        failureInvoke: (String?) -> Unit
    ) {
        // The arguments are passed by position, so their order must match the constructor of
        // EnhancePracticesReqBean. Swapping two String? arguments would still compile but would
        // send the values under the wrong names.
        val reqBean = EnhancePracticesReqBean(
            UserInfoBean.mUserId, textBookVersion, subject, bookId, stage, lectureNo, paperId,
            planName, planType, resourceId, scheduleStructure, startDate, endDate
        )
        HLog.d(TAG, "生成强化练习 请求url=/precise/api/v1/course_library/enhance_practices reqBean=$reqBean")
        HttpBusinessBaseReq.baseHttpBusinessRequest(
            "",
            HttpRequest.RequestMethod.POST,
            "/precise/api/v1/course_library/enhance_practices",
            reqBean,
            ResourceListCallBack(successInvoke, failureInvoke)
        )
    }

    /**
     * Shared by all three requests. success may hand the caller a null list, and failed drops the
     * error code and forwards only the message, which may itself be null.
     */
    private class ResourceListCallBack(
        private val successInvoke: (List<CourseLibraryResource>?) -> Unit,
        private val failureInvoke: (String?) -> Unit
    ) : BaseRequestCallBack<List<CourseLibraryResource>>() {
        override fun success(result: List<CourseLibraryResource>?) {
            successInvoke(result)
        }

        override fun failed(code: Int, msg: String?) {
            failureInvoke(msg)
        }
    }

    /**
     * A data class, so the redo log line prints every field, including a userId that is null.
     */
    data class WorkRedoReqBean(
        val userId: String?,
        val planId: String,
        val nodeId: String?,
        val paperId: String?,
        val resourceId: String?
    )

    /**
     * The field order here sets the order of the positional arguments above.
     */
    data class EnhancePracticesReqBean(
        val userId: String?,
        val textBookVersion: Int,
        val subject: Int?,
        val bookId: String?,
        val stage: Int?,
        val lectureNo: String?,
        val paperId: String?,
        val planName: String?,
        val planType: String?,
        val resourceId: String?,
        val scheduleStructure: String?,
        val startDate: String?,
        val endDate: String?
    )

    /**
     * 讲次下的资源（试卷）及其作业
     */
    data class CourseLibraryResource(
        val resourceId: String? = null,
        val workId: String? = null,
        val completed: Boolean? = null,
        val workInfoDTOs: List<WorkInfoDTO>? = null
    )

    /**
     * Both fields default to null, so readers of a work entry must handle missing ids and names.
     */
    data class WorkInfoDTO(
        val workId: String? = null,
        val workName: String? = null
    )
}
