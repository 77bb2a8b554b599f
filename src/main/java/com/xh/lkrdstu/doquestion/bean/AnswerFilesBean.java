/*
 * Holds one answer to a question as plain fields filled through setters. There are no getters, so
 * nothing in this code reads the values back once they are set.
 */
package com.xh.lkrdstu.doquestion.bean;

/**
 * 题目的一个答案，提交给服务端
 */
public class AnswerFilesBean {

    /**
     * The answer text itself, with no check on its length or content. answerContentType below says
     * whether it is text or a formula.
     */
    private String answerContent;

    /**
     * 1-文字，2-公式
     */
    private int answerContentType;

    private int index;
    private int inputType;
    private int keyboardType;

    /**
     * 选项个数
     */
    private int optionNum;

    /**
     * The id that links this answer to its question. Nothing here checks that it is set, so an
     * unset id stays null.
     */
    private String questionId;

    public void setAnswerContent(String answerContent) {
        this.answerContent = answerContent;
    }

    public void setAnswerContentType(int answerContentType) {
        this.answerContentType = answerContentType;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setInputType(int inputType) {
        this.inputType = inputType;
    }

    public void setKeyboardType(int keyboardType) {
        this.keyboardType = keyboardType;
    }

    public void setOptionNum(int optionNum) {
        this.optionNum = optionNum;
    }

    public void setQuestionId(String questionId) {
        this.questionId = questionId;
    }
}
