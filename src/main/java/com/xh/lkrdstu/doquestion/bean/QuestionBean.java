/*
 * Carries one question's server values into the question-type library by overriding the
 * QTQuestionContent getters for id, system type and answer list. It also adds getters for the
 * parent id and usage type. No field is assigned anywhere in this class, so every value must be
 * filled from outside it.
 */
package com.xh.lkrdstu.doquestion.bean;

import com.xh.questiontype.bean.QTQuestionAnswer;
import com.xh.questiontype.bean.QTQuestionContent;

import java.util.List;

/**
 * 做题用的题目（服务端数据，放进 QTQuestion 交给题型库显示）
 */
public class QuestionBean extends QTQuestionContent {

    private String questionId;

    /**
     * 父题目ID（综合题的大题）
     */
    private String parentQuestionId;

    /**
     * 系统题型
     */
    private int questionSystemType;

    /**
     * 题目使用类型（1.普通2.测试）
     */
    private int questionUserType;

    /**
     * 题目答案
     */
    private List<QTQuestionAnswer> answerFileList;

    /**
     * Overrides the base getter so the library sees this bean's own id field.
     */
    @Override
    public String getQuestionId() {
        return questionId;
    }

    public String getParentQuestionId() {
        return parentQuestionId;
    }

    @Override
    public int getQuestionSystemType() {
        return questionSystemType;
    }

    public int getQuestionUserType() {
        return questionUserType;
    }

    /**
     * Returns the field itself rather than a copy, so a caller that changes the list changes this
     * bean. It is null when the answer list was never filled.
     */
    @Override
    public List<QTQuestionAnswer> getAnswerFileList() {
        return answerFileList;
    }
}
