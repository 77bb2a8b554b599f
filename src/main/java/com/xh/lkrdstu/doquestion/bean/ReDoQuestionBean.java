/*
 * Carries only a question id, which this class reads but never assigns.
 */
package com.xh.lkrdstu.doquestion.bean;

/**
 * 需要重做的题目（服务端数据）
 */
public class ReDoQuestionBean {

    private String questionId;

    public String getQuestionId() {
        return questionId;
    }
}
