// Stand-in for the maker's question-type SDK (com.xh.questiontype, not served): only the members this app calls.
package com.xh.questiontype.bean;

import com.question.format.IQTQuestionAnswer;

/**
 * 题目的一个答案（服务端 json，如 {"answerContent":"A","answerContentType":1,"index":1,"inputType":1,
 * "keyboardType":1,"optionsNum":4}）
 */
public class QTQuestionAnswer implements IQTQuestionAnswer {

    private String answerContent;
    /** 1-文字，2-公式 */
    private int answerContentType;
    private int index;
    private int inputType;
    private int keyboardType;
    /** 选项个数 */
    private int optionsNum;

    public String getAnswerContent() {
        return answerContent;
    }

    public int getAnswerContentType() {
        return answerContentType;
    }

    public int getIndex() {
        return index;
    }

    public int getInputType() {
        return inputType;
    }

    public int getKeyboardType() {
        return keyboardType;
    }

    public int getOptionsNum() {
        return optionsNum;
    }
}
