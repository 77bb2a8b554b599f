/*
 * Adapts BaseRequestCallBack to caller lambdas in three shapes. List results turn null into an
 * empty list. Single-object results turn null into a failure carrying the 数据为空 message. Bodies
 * that are not used just signal success. Most failure paths forward only the message, with null
 * turned into an empty string. GetBookMetaDataCallBack alone forwards both the code and the raw
 * message.
 */
package com.xh.lkrdstu.ui.jingzhun.req

import com.xh.common.dialog.CommonDialogHelper
import com.xh.common.http.BaseRequestCallBack
import com.xh.lkrdstu.bean.CourseLibraryStage

// 精准课程库请求回调：解析后的数据交给 success，失败信息交给 failure

private const val EMPTY_DATA_MSG = "数据为空"

/**
 * The code is nullable in the lambda's type but is always passed as a non-null Int here.
 */
class GetBookMetaDataCallBack(
    private val successInvoke: (List<CourseLibraryStage>) -> Unit,
    private val failureInvoke: (Int?, String?) -> Unit
) : BaseRequestCallBack<List<CourseLibraryStage>>() {
    override fun success(result: List<CourseLibraryStage>?) {
        // A null body and an empty list reach the caller the same way.
        successInvoke(result ?: emptyList())
    }

    override fun failed(code: Int, msg: String?) {
        failureInvoke(code, msg)
    }
}

/**
 * Open so that the two tree subclasses below reuse both paths unchanged.
 */
open class GetBookTreeKnowledgeCallBack(
    private val successInvoke: (KnowledgeTreeData) -> Unit,
    private val failureInvoke: (String) -> Unit
) : BaseRequestCallBack<KnowledgeTreeData>() {
    override fun success(result: KnowledgeTreeData?) {
        // successInvoke never receives null; a missing body becomes a failure instead.
        if (result == null) failureInvoke(EMPTY_DATA_MSG) else successInvoke(result)
    }

    override fun failed(code: Int, msg: String?) {
        // A missing message becomes an empty string, so the caller cannot tell it apart from an
        // empty one.
        failureInvoke(msg ?: "")
    }
}

/** 同一种知识树，处理同 GetBookTreeKnowledgeCallBack */
class GetLessonTreeKnowledgeCallBack(
    successInvoke: (KnowledgeTreeData) -> Unit,
    failureInvoke: (String) -> Unit
) : GetBookTreeKnowledgeCallBack(successInvoke, failureInvoke)

/** 同一种知识树，处理同 GetBookTreeKnowledgeCallBack */
class GetStageTreeKnowledgeCallBack(
    successInvoke: (KnowledgeTreeData) -> Unit,
    failureInvoke: (String) -> Unit
) : GetBookTreeKnowledgeCallBack(successInvoke, failureInvoke)

class GetEvaluationPaperListCallBack(
    private val successInvoke: (List<JingzhunCourseLibraryReqManger.EvaluationPaperBean>) -> Unit,
    private val failureInvoke: (String) -> Unit
) : BaseRequestCallBack<List<JingzhunCourseLibraryReqManger.EvaluationPaperBean>>() {
    override fun success(result: List<JingzhunCourseLibraryReqManger.EvaluationPaperBean>?) {
        // A null body and an empty list look the same to the caller.
        successInvoke(result ?: emptyList())
    }

    override fun failed(code: Int, msg: String?) {
        failureInvoke(msg ?: "")
    }
}

class GetEvaluationPaperList3CallBack(
    private val successInvoke: (JingzhunCourseLibraryReqManger.EvaluationPaperBean2) -> Unit,
    private val failureInvoke: (String) -> Unit
) : BaseRequestCallBack<JingzhunCourseLibraryReqManger.EvaluationPaperBean2>() {
    override fun success(result: JingzhunCourseLibraryReqManger.EvaluationPaperBean2?) {
        // A null body is sent to the failure path with the empty-data message.
        if (result == null) failureInvoke(EMPTY_DATA_MSG) else successInvoke(result)
    }

    override fun failed(code: Int, msg: String?) {
        failureInvoke(msg ?: "")
    }
}

/**
 * startEvaluation 发请求前显示了进度框，这里两条路径都关闭它
 */
class StartEvaluationCallBack(
    private val successInvoke: (StartEvaluationResBean) -> Unit,
    private val failureInvoke: (String) -> Unit
) : BaseRequestCallBack<StartEvaluationResBean>() {
    /**
     * The dialog is hidden before either lambda runs, so it is already closed even if the lambda
     * throws.
     */
    override fun success(result: StartEvaluationResBean?) {
        CommonDialogHelper.getInstance().hideProgress()
        if (result == null) failureInvoke(EMPTY_DATA_MSG) else successInvoke(result)
    }

    override fun failed(code: Int, msg: String?) {
        CommonDialogHelper.getInstance().hideProgress()
        failureInvoke(msg ?: "")
    }
}

/**
 * 返回体不使用
 */
class FinishEvaluationCallBack(
    private val successInvoke: () -> Unit,
    private val failureInvoke: (String) -> Unit
) : BaseRequestCallBack<Any>() {
    /**
     * Ignores the result entirely, including a null one.
     */
    override fun success(result: Any?) {
        successInvoke()
    }

    override fun failed(code: Int, msg: String?) {
        failureInvoke(msg ?: "")
    }
}

/**
 * getEvaluationResult 发请求前显示了进度框，这里两条路径都关闭它
 */
class GetEvaluationResultCallBack(
    private val successInvoke: (JingzhunCourseLibraryReqManger.EvaluationResultData) -> Unit,
    private val failureInvoke: (String) -> Unit
) : BaseRequestCallBack<JingzhunCourseLibraryReqManger.EvaluationResultData>() {
    override fun success(result: JingzhunCourseLibraryReqManger.EvaluationResultData?) {
        // The dialog is hidden first, on both the null path and the data path.
        CommonDialogHelper.getInstance().hideProgress()
        if (result == null) failureInvoke(EMPTY_DATA_MSG) else successInvoke(result)
    }

    override fun failed(code: Int, msg: String?) {
        CommonDialogHelper.getInstance().hideProgress()
        failureInvoke(msg ?: "")
    }
}

class ReportCloudWorkCallBack(
    private val successInvoke: (Any) -> Unit,
    private val failureInvoke: (String) -> Unit
) : BaseRequestCallBack<Any>() {
    override fun success(result: Any?) {
        // A null result is replaced by Unit, so the lambda always receives a non-null Any.
        successInvoke(result ?: Unit)
    }

    override fun failed(code: Int, msg: String?) {
        failureInvoke(msg ?: "")
    }
}
