// Stand-in for the maker's question-type SDK (com.xh.questiontype, not served): only the members this app calls.
package com.xh.questiontype.bean;

/**
 * 交给题目视图的一道题
 */
public class QTQuestion {

    private final QTQuestionEntity qtQuestionEntity;

    public QTQuestion(QTQuestionContent questionContent) {
        qtQuestionEntity = new QTQuestionEntity(questionContent);
    }

    public QTQuestionEntity getQTQuestionEntity() {
        return qtQuestionEntity;
    }
}
