/*
 * Builds request paths for course-library endpoints and hands each one to
 * HttpBusinessBaseReq.baseHttpBusinessRequest, along with a callback object that wraps the
 * caller's success and failure lambdas. The endpoints cover book metadata, knowledge trees,
 * evaluation papers, starting and finishing an evaluation, evaluation results and cloud-work
 * submission. Each GET method reads UserInfoBean.mUserId when it is called and puts it in the URL.
 * The POST methods send a request bean instead of query parameters. The nested data classes are
 * result shapes, and EvaluationPaperBean can also be written to and rebuilt from a Parcel.
 */
package com.xh.lkrdstu.ui.jingzhun.req

import android.os.Parcel
import android.os.Parcelable
import com.xh.common.dialog.CommonDialogHelper
import com.xh.common.http.HttpBusinessBaseReq
import com.xh.common.log.HLog
import com.xh.lkrdstu.base.UserInfoBean
import com.xh.lkrdstu.bean.CourseLibraryStage
import com.xh.networkclient.HttpRequest
import java.util.Locale

/**
 * Holds no state besides TAG; every method only builds a string, logs it and forwards it, so calls
 * do not depend on each other's order.
 */
object JingzhunCourseLibraryReqManger {
    internal const val TAG = "JingzhunCourseLibraryReqManger"

    /**
     * 查询书本元数据
     */
    fun getBookMetaData(successInvoke: (List<CourseLibraryStage>) -> Unit, failureInvoke: (Int?, String?) -> Unit) {
        // This is the only request here that also sends UserInfoBean.mSchoolId; both ids are read
        // fresh on every call.
        val reqUrl =
            StringBuilder("/precise/api/v2/book/meta_data/cascade").append("?userId=${UserInfoBean.mUserId}&schoolId=${UserInfoBean.mSchoolId}").toString()
        HLog.d(TAG, "查询书本元数据 请求url=$reqUrl")
        HttpBusinessBaseReq.baseHttpBusinessRequest(
            "",
            HttpRequest.RequestMethod.GET,
            reqUrl,
            null,
            GetBookMetaDataCallBack(successInvoke, failureInvoke),
        )
    }

    /**
     * 查询教材的知识点树
     * @param textbookVersion 教材版本
     * @param grade 年级
     * @param subject 科目
     */
    fun getBookTreeKnowledge(
        grade: Int?,
        subject: Int?,
        textbookVersion: Int?,
        successInvoke: (KnowledgeTreeData) -> Unit,
        failureInvoke: (String) -> Unit,
        filterNodes: Boolean = false
    ) {

        // String templates write a null Int as the text null, so grade = null produces
        // "?grade=null&subject=…". filterNodes is always sent and defaults to false.
        val reqUrl = StringBuilder("/precise/api/v1/book/knowledge_tree")
            .append("?grade=$grade")
            .append("&subject=$subject")
            .append("&textbookVersion=$textbookVersion")
            .append("&filterNodes=$filterNodes")
            .append("&userId=${UserInfoBean.mUserId}")
            .toString()

        HLog.d(TAG, "查询教材的知识点树 请求url=$reqUrl")


        HttpBusinessBaseReq.baseHttpBusinessRequest(
            "",
            HttpRequest.RequestMethod.GET,
            reqUrl,
            null,
            GetBookTreeKnowledgeCallBack(successInvoke, failureInvoke),
        )
    }

    /**
     * 讲次知识树：知识点详情
     * @param lessonId 讲次id
     * @param scheduleId 计划id
     */
    fun getLessonTreeKnowledge(lessonId: Long?, scheduleId: Long?, successInvoke: (KnowledgeTreeData) -> Unit, failureInvoke: (String) -> Unit) {
        // Unlike the /precise paths, this one puts the user id inside the path via %s and sends
        // only lessonId and scheduleId as query parameters.
        val reqUrl = StringBuilder(
            String.format(
                Locale.getDefault(),
                "/api/v1/pub/study/user/%s/schedule/Knowledge/tree/detail",
                UserInfoBean.mUserId
            )
        )
            .append("?lessonId=$lessonId")
            .append("&scheduleId=$scheduleId")
            .toString()

        HLog.d(TAG, "讲次知识树知识点详情 请求url=$reqUrl")


        HttpBusinessBaseReq.baseHttpBusinessRequest(
            "",
            HttpRequest.RequestMethod.GET,
            reqUrl,
            null,
            GetLessonTreeKnowledgeCallBack(successInvoke, failureInvoke),
        )
    }


    /**
     * 查询年级的知识点树
     * @param stage 学段
     * @param subject 科目
     */
    fun getStageTreeKnowledge(stage: Int?, subject: Int?, successInvoke: (KnowledgeTreeData) -> Unit, failureInvoke: (String) -> Unit) {
        // Same pattern as the textbook tree, but keyed by stage and subject instead of grade,
        // subject and textbook version.
        val reqUrl = StringBuilder("/precise/api/v1/book/stage/knowledge_tree")
            .append("?stage=$stage")
            .append("&subject=$subject")
            .append("&userId=${UserInfoBean.mUserId}")
            .toString()

        HLog.d(TAG, "查询年级的知识点树 请求url=$reqUrl")


        HttpBusinessBaseReq.baseHttpBusinessRequest(
            "",
            HttpRequest.RequestMethod.GET,
            reqUrl,
            null,
            GetStageTreeKnowledgeCallBack(successInvoke, failureInvoke),
        )
    }

    /**
     * 查询教材的试卷列表
     * @param textbookVersion 教材版本
     * @param grade 年级
     * @param subject 科目
     * @param tagCode 节点编码
     */
    fun getEvaluationPaperList(
        grade: Int?,
        subject: Int?,
        tagCode: String?,
        textbookVersion: Int?,
        successInvoke: (List<EvaluationPaperBean>) -> Unit,
        failureInvoke: (String) -> Unit,
    ) {
        // Builds exactly the same URL as getEvaluationPaperList3; the two differ only in the
        // callback class and in the type handed to successInvoke.
        val reqUrl = StringBuilder("/precise/api/v1/evaluation/paper")
            .append("?grade=$grade")
            .append("&subject=$subject")
            .append("&tagCode=$tagCode")
            .append("&textbookVersion=$textbookVersion")
            .append("&userId=${UserInfoBean.mUserId}")
            .toString()

        HLog.d(TAG, "查询教材的试卷列表 请求url=$reqUrl")


        HttpBusinessBaseReq.baseHttpBusinessRequest(
            "",
            HttpRequest.RequestMethod.GET,
            reqUrl,
            null,
            GetEvaluationPaperListCallBack(successInvoke, failureInvoke),
        )
    }

    /**
     * 查询教材的试卷列表 3
     * @param textbookVersion 教材版本
     * @param grade 年级
     * @param subject 科目
     * @param tagCode 节点编码
     */
    fun getEvaluationPaperList3(
        grade: Int?,
        subject: Int?,
        tagCode: String?,
        textbookVersion: Int?,
        successInvoke: (EvaluationPaperBean2) -> Unit,
        failureInvoke: (String) -> Unit,
    ) {
        val reqUrl = StringBuilder("/precise/api/v1/evaluation/paper")
            .append("?grade=$grade")
            .append("&subject=$subject")
            .append("&tagCode=$tagCode")
            .append("&textbookVersion=$textbookVersion")
            .append("&userId=${UserInfoBean.mUserId}")
            .toString()

        HLog.d(TAG, "查询教材的试卷列表 请求url=$reqUrl")

        // GetEvaluationPaperList3CallBack delivers a single EvaluationPaperBean2 (last paper id
        // plus paper list) rather than a List of EvaluationPaperBean.
        HttpBusinessBaseReq.baseHttpBusinessRequest(
            "",
            HttpRequest.RequestMethod.GET,
            reqUrl,
            null,
            GetEvaluationPaperList3CallBack(successInvoke, failureInvoke),
        )
    }

    /**
     * 开始测评
     */
    fun startEvaluation(reqBean: StartEvaluationReqBean, successInvoke: (StartEvaluationResBean) -> Unit, failureInvoke: (String) -> Unit) {
        HLog.d(TAG, "开始测评 请求url=/precise/api/v1/evaluation/create reqBean=$reqBean")
        // The progress dialog is shown before the POST is issued, so it is already visible while
        // the create request is in flight.
        CommonDialogHelper.getInstance().showProgress()
        HttpBusinessBaseReq.baseHttpBusinessRequest(
            "",
            HttpRequest.RequestMethod.POST,
            "/precise/api/v1/evaluation/create",
            reqBean,
            StartEvaluationCallBack(successInvoke, failureInvoke),
        )
    }

    /**
     * 完成测试
     */
    fun finishEvaluation(reqBean: FinishEvaluationReqBean, successInvoke: () -> Unit, failureInvoke: (String) -> Unit) {
        HLog.d(TAG, "完成测试 请求url=/precise/api/v1/evaluation/finish reqBean=$reqBean")
        // The success lambda takes no arguments, so a caller learns only that the finish call
        // succeeded.
        HttpBusinessBaseReq.baseHttpBusinessRequest(
            "",
            HttpRequest.RequestMethod.POST,
            "/precise/api/v1/evaluation/finish",
            reqBean,
            FinishEvaluationCallBack(successInvoke, failureInvoke),
        )
    }

    /**
     * 试卷结果
     * @param textbookVersion 教材版本
     * @param grade 年级
     * @param subject 科目
     * @param tagCode 节点编码
     */
    fun getEvaluationResult(
        grade: Int?,
        subject: Int?,
        tagCode: String?,
        textbookVersion: Int?,
        successInvoke: (EvaluationResultData) -> Unit,
        failureInvoke: (String) -> Unit,
    ) {
        val reqUrl = StringBuilder("/precise/api/v1/evaluation/result")
            .append("?grade=$grade")
            .append("&subject=$subject")
            .append("&tagCode=$tagCode")
            .append("&textbookVersion=$textbookVersion")
            .append("&userId=${UserInfoBean.mUserId}")
            .toString()

        HLog.d(TAG, "查询章节的测评结果 请求url=$reqUrl")


        // As in startEvaluation, a progress dialog is shown before this GET starts; the other GET
        // methods show none.
        CommonDialogHelper.getInstance().showProgress()
        HttpBusinessBaseReq.baseHttpBusinessRequest(
            "",
            HttpRequest.RequestMethod.GET,
            reqUrl,
            null,
            GetEvaluationResultCallBack(successInvoke, failureInvoke),
        )
    }


    /**
     * 云作业上报
     */
    fun reportCloudWork(reqBean: ReportCloudWorkReqBean, successInvoke: (Any) -> Unit, failureInvoke: (String) -> Unit) {
        HLog.d(TAG, "云作业上报 请求url=/precise/api/v1/pri/evaluation/work/submit reqBean=$reqBean")
        // successInvoke is typed Any, so callers get whatever the callback passes through,
        // untyped.
        HttpBusinessBaseReq.baseHttpBusinessRequest(
            "",
            HttpRequest.RequestMethod.POST,
            "/precise/api/v1/pri/evaluation/work/submit",
            reqBean,
            ReportCloudWorkCallBack(successInvoke, failureInvoke),
        )
    }

    /**
     * Fields are written in a fixed order (presence flag, optional value, paperId, paperName), and
     * CREATOR reads them back in the same order. Reordering one side breaks the other.
     */
    data class EvaluationPaperBean(
        val finished: Boolean?,
        val paperId: String,
        val paperName: String
    ) : Parcelable {

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            // nullable Boolean: presence flag, then value
            if (finished == null) {
                parcel.writeInt(0)
            } else {
                parcel.writeInt(1)
                parcel.writeInt(if (finished) 1 else 0)
            }
            // paperId and paperName are non-null, so writeString always writes a real string here,
            // which the !! reads in CREATOR depend on.
            parcel.writeString(paperId)
            parcel.writeString(paperName)
        }

        /**
         * Returns 0 because the bean holds no file descriptors.
         */
        override fun describeContents(): Int {
            return 0
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<EvaluationPaperBean> {
                override fun createFromParcel(parcel: Parcel): EvaluationPaperBean {
                    // Kotlin evaluates arguments left to right, so the flag is read before the
                    // value. With finished = true the parcel holds 1, 1 and the result is true.
                    // With null it holds only 0, and the second readInt is skipped so the strings
                    // stay aligned.
                    return EvaluationPaperBean(
                        if (parcel.readInt() == 0) null else parcel.readInt() != 0,
                        parcel.readString()!!,
                        parcel.readString()!!
                    )
                }

                override fun newArray(size: Int): Array<EvaluationPaperBean?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    /**
     * Every field is nullable, so callers must handle a result that has a paperId but no score, or
     * no workId.
     */
    data class EvaluationResultData(val paperId: String?, val score: Double?, val workId: String?, val finished: Boolean?)

    /**
     * lastPaperId is carried separately from paperList, so matching it against an entry's paperId
     * is left to the caller.
     */
    data class EvaluationPaperBean2(val lastPaperId: String?, val paperList: List<EvaluationPaper>?)

    /**
     * Every field is nullable; practiceRecords defaults to null rather than an empty list when not
     * supplied.
     */
    data class EvaluationPaper(
        val lastScore: Double?, //上次测试分数
        val paperId: String?,
        val paperName: String?,//试卷名称
        val workId: String?,
        val practiceRecords: List<PracticeRecord>? = null//测评列表
    )

    /**
     * attemptNumber is held as a String, not a number, so ordering or arithmetic on it needs a
     * conversion first.
     */
    data class PracticeRecord(
        val score: Double?,
        val duration: Long?,
        val createdDate: Long?,//测评创建时间
        val workId: String?,
        val paperId: String?,
        val attemptNumber: String?//测评次数
    )
}
