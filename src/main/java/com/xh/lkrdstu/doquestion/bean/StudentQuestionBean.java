/*
 * Gathers one student answer for submission: the pass flag, the count of sub-questions, the count
 * of correct ones, the answer JSON, the answer type and three question ids. Only studentAnswer has
 * a getter; every other field can be set but not read back here.
 */
package com.xh.lkrdstu.doquestion.bean;

/**
 * 学生一道题的作答，提交给服务端
 */
public class StudentQuestionBean {

    /**
     * 是否通过
     */
    private boolean passed;

    /**
     * 小题总数
     */
    private int count;

    /**
     * 小题正确个数
     */
    private int right;

    /**
     * 作答内容：作答结果列表的 json
     */
    private String studentAnswer;

    /**
     * 答案类型：1-需批阅（作答存在文件里），2-无需批阅
     */
    private int answerType;

    /**
     * The three ids are stored side by side and none of them is checked against the others. Any id
     * that is not set stays null.
     */
    private String questionId;
    private String sonQuestionId;
    private String parentQuestionId;
    private int questionSystemType;
    private int questionUserType;

    /**
     * Set on its own, apart from count and right. A record that is marked passed with 0 right out
     * of 2 is kept exactly as given.
     */
    public void setPassed(boolean passed) {
        this.passed = passed;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /**
     * Not checked against count, so count 3 with right 4 is accepted unchanged.
     */
    public void setRight(int right) {
        this.right = right;
    }

    public String getStudentAnswer() {
        return studentAnswer;
    }

    public void setStudentAnswer(String studentAnswer) {
        this.studentAnswer = studentAnswer;
    }

    public void setAnswerType(int answerType) {
        this.answerType = answerType;
    }

    public void setQuestionId(String questionId) {
        this.questionId = questionId;
    }

    public void setSonQuestionId(String sonQuestionId) {
        this.sonQuestionId = sonQuestionId;
    }

    public void setParentQuestionId(String parentQuestionId) {
        this.parentQuestionId = parentQuestionId;
    }

    public void setQuestionSystemType(int questionSystemType) {
        this.questionSystemType = questionSystemType;
    }

    public void setQuestionUserType(int questionUserType) {
        this.questionUserType = questionUserType;
    }
}
