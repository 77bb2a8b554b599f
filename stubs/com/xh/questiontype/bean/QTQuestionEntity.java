// Stand-in for the maker's question-type SDK (com.xh.questiontype, not served): only the members this app calls.
package com.xh.questiontype.bean;

import android.util.SparseArray;

/**
 * 题目内容和学生的作答结果（按小题序号存放，题目视图作答时写入）
 */
public class QTQuestionEntity {

    private final QTQuestionContent questionContent;
    private final SparseArray<QTResultEntity> resultDataSparse = new SparseArray<>();

    QTQuestionEntity(QTQuestionContent questionContent) {
        this.questionContent = questionContent;
    }

    public QTQuestionContent getQuestionContent() {
        return questionContent;
    }

    public SparseArray<QTResultEntity> getResultDataSparse() {
        return resultDataSparse;
    }
}
