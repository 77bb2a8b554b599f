package com.xh.lkrdstu.studesktop.bean

/**
 * 学之路优选有效性检查的请求体：学生 id 列表
 */
data class CourseValidStuReq(val studentIds: ArrayList<Int>)
