// Stand-in for the maker's question-type SDK (com.xh.questiontype, not served): only the members this app calls.
package com.xh.questiontype.bean;

import java.util.List;

/**
 * 题目内容：题型库从中读题型、题目ID和答案；应用的题目类继承它
 */
public abstract class QTQuestionContent {

    /** 系统题型 */
    public abstract int getQuestionSystemType();

    public abstract String getQuestionId();

    /** 题目答案 */
    public abstract List<QTQuestionAnswer> getAnswerFileList();
}
