package com.xh.lkrdstu.ui.jingzhun.req

/**
 * 知识点树节点
 */
data class KnowledgeTreeData(
    val id: String? = null,
    val name: String? = null,
    val tagCode: String? = null,// 节点编码
    val children: List<KnowledgeTreeData>? = null
)

/**
 * 开始测评请求体
 */
data class StartEvaluationReqBean(
    val userId: String?,
    val paperId: String?,
    val tagCode: String?
)

/**
 * 开始测评结果：生成的云作业
 */
data class StartEvaluationResBean(
    val workId: String? = null,
    val paperId: String? = null
)

/**
 * 完成测试请求体
 */
data class FinishEvaluationReqBean(
    val userId: String?,
    val workId: String?,
    val paperId: String?
)

/**
 * 云作业上报请求体
 */
data class ReportCloudWorkReqBean(
    val userId: String?,
    val workId: String?,
    val paperId: String?
)
