package com.xh.lkrdstu.base

/**
 * 资源类型，按名字传给资源地址查询
 */
enum class ResourceType {
    h5_STUDENT_WORK// 学生云作业 H5 页面
}
