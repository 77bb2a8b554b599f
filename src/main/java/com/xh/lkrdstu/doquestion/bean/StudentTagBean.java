package com.xh.lkrdstu.doquestion.bean;

/**
 * 题目的标签节点（服务端数据；本应用不读其内容）
 */
public class StudentTagBean {
}
