/*
 * Describes one question for display in the question library and for marking. It gives the
 * question's own id, its parent and catalog ids, several type codes, a score, the stem and the
 * answers. It also gives the explanation and the child question ids, as both a set and a
 * comma-joined string.
 */
package com.xh.common.question;

import com.question.format.IQTQuestionAnswer;

import java.util.List;
import java.util.Set;

/**
 * 题目信息（题型库显示和批阅用）
 */
public interface IQuestionInfo {

    String getQuestionId();

    String getParentId();

    String getCatalogId();

    /**
     * 系统题型
     */
    int getSystemType();

    int getQuestionLayoutType();

    int getQuestionUserType();

    String getUserType();

    long getScore();

    /**
     * 题干
     */
    IQuestionStem getStem();

    /**
     * 答案
     */
    List<IQTQuestionAnswer> getAnswers();

    Boolean isShowAnswer();

    /**
     * 解析内容
     */
    String getExplainContent();

    /**
     * 解析内容类型：1-文字，2-公式
     */
    int getExplainContentType();

    /**
     * 子题 id 集合
     */
    Set<String> getChildQuestionIds();

    /**
     * 子题 id 字符串，如：11,12,13
     */
    String getSonQuestionIds();
}
