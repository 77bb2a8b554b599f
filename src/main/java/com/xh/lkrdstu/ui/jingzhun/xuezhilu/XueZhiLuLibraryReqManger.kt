/*
 * Fetches a textbook's chapter-section tree from the server and hands it back through two
 * callbacks. It also defines the node and paper types that the response is parsed into.
 * getBookChapterSectionTree builds a GET url carrying the book, stage, subject, textbook version
 * and the logged-in user id, then passes the parsed BookChapterSectionTreeData or the failure
 * message to the caller. Tree nodes keep the parsed children apart from the display children that
 * a page sets later, and only the display children reach the tree adapter.
 */
package com.xh.lkrdstu.ui.jingzhun.xuezhilu

import com.chad.library.adapter.base.entity.node.BaseExpandNode
import com.chad.library.adapter.base.entity.node.BaseNode
import com.xh.common.http.BaseRequestCallBack
import com.xh.common.http.HttpBusinessBaseReq
import com.xh.common.log.HLog
import com.xh.lkrdstu.base.UserInfoBean
import com.xh.lkrdstu.req.CourseLibraryReqManger
import com.xh.networkclient.HttpRequest

/**
 * 学之路课程库：教材章节树
 */
object XueZhiLuLibraryReqManger {
    private const val TAG = "XueZhiLuLibraryReqManger"

    /**
     * 查询教材的章节目录树（根节点为教材本身）
     * @param courseNo 教材编号
     * @param stage 学段
     * @param subject 科目
     * @param textbookVersion 教材版本
     */
    fun getBookChapterSectionTree(
        courseNo: String?,
        stage: Int?,
        subject: Int?,
        textbookVersion: String,
        successInvoke: (BookChapterSectionTreeData?) -> Unit,
        failureInvoke: (String?) -> Unit
    ) {
        // Each parameter is placed into the query string by string interpolation, so a null
        // courseNo, stage or subject appears as the text null.
        val reqUrl = StringBuilder("/precise/api/v1/book/chapter_section/tree")
            .append("?bookId=$courseNo")
            .append("&stage=$stage")
            .append("&subject=$subject")
            .append("&textbookVersion=$textbookVersion")
            .append("&userId=${UserInfoBean.mUserId}")
            .toString()
        HLog.d(TAG, "查询教材章节树 请求url=$reqUrl")
        HttpBusinessBaseReq.baseHttpBusinessRequest(
            "",
            HttpRequest.RequestMethod.GET,
            reqUrl,
            null,
            object : BaseRequestCallBack<BookChapterSectionTreeData>() {
                override fun success(result: BookChapterSectionTreeData?) {
                    successInvoke(result)
                }

                // Only the message is passed on; the error code is dropped.
                override fun failed(code: Int, msg: String?) {
                    failureInvoke(msg)
                }
            })
    }

    /**
     * 章节树节点，level：0 教材、1 章、2 讲次、3 及以上为小节；没有 children 的是叶子节点
     */
    class BookChapterSectionTreeData : BaseExpandNode() {
        var id: String? = null
        var parentId: String? = null
        var name: String = ""
        var level: Int = 0
        var sequenceNo: Int? = null
        var children: List<BookChapterSectionTreeData>? = null
        var paperList: MutableList<PaperBean>? = null

        // 展示用的子节点，由页面排序后设置，不参与解析
        @Transient
        private var mChildNode: MutableList<BaseNode>? = null

        /**
         * The adapter sees only mChildNode, not the parsed children, so until setChildNode is
         * called every node counts as a leaf and shows no expand arrow.
         */
        override val childNode: MutableList<BaseNode>?
            get() = mChildNode

        fun setChildNode(childNode: MutableList<BaseNode>) {
            mChildNode = childNode
        }

        override fun toString(): String {
            return "BookChapterSectionTreeData(id=$id, name=$name, level=$level, sequenceNo=$sequenceNo)"
        }
    }

    /**
     * 节点下的试卷；completed、workId、workInfoDTOs 由学习状态接口回填
     */
    data class PaperBean(
        var paperId: String? = null,
        var paperName: String? = null,
        var completed: Boolean? = null,
        var workId: String? = null,
        var workInfoDTOs: List<CourseLibraryReqManger.WorkInfoDTO>? = null
    )
}
