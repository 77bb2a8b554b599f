package com.xh.lkrdstu.bean

import java.io.Serializable

/**
 * 强化练习计划参数，经 Intent extra "BookEnhancePractices" 传给制定计划页面
 */
data class BookEnhancePractices(
    val textBookVersion: Int,// 教材版本
    val subject: Int?,// 科目
    val bookId: String?,// 教材编号
    val stage: Int?,// 学段
    val lectureNo: String?,// 讲次（二级目录）id
    val paperId: String?,
    val planName: String?,
    val planType: String?,// ENHANCE_PRACTICES_PLAN
    val resourceId: String?,
    val scheduleStructure: String?// SINGLE_LESSON / SELF_STUDY
) : Serializable
