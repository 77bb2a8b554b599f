package com.xh.common.question;

/**
 * 题干：内容、听力、作图等
 */
public interface IQuestionStem {

    /**
     * 题干内容
     */
    String getStemContent();

    /**
     * 题干内容类型：1-文字，2-公式
     */
    int getStemContentType();

    /**
     * 听力地址
     */
    String getListeningUrl();

    /**
     * 作图方字串
     */
    String getDrawingUrl();

    /**
     * 题号
     */
    String getNumber();

    /**
     * 填空答案是否区分大小写
     */
    boolean isMatchCase();
}
