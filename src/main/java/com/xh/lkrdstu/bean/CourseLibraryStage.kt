package com.xh.lkrdstu.bean

/**
 * 书本元数据：学段
 */
data class CourseLibraryStage(
    val stage: Int? = null,
    val stageName: String? = null
)
