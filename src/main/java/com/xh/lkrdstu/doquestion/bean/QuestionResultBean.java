/*
 * Two counters for locally graded questions: how many there were and how many of them were right.
 */
package com.xh.lkrdstu.doquestion.bean;

/**
 * 无需批阅（本地批阅）的题量和其中正确的题量
 */
public class QuestionResultBean {

    /**
     * Both default to 0. Nothing here keeps the right count at or below the total, so a pair such
     * as 3 and 5 is stored as given.
     */
    private int notNeedProofreadCount;
    private int notNeedProofreadRightCount;

    public int getNotNeedProofreadCount() {
        return notNeedProofreadCount;
    }

    public void setNotNeedProofreadCount(int notNeedProofreadCount) {
        this.notNeedProofreadCount = notNeedProofreadCount;
    }

    public int getNotNeedProofreadRightCount() {
        return notNeedProofreadRightCount;
    }

    public void setNotNeedProofreadRightCount(int notNeedProofreadRightCount) {
        this.notNeedProofreadRightCount = notNeedProofreadRightCount;
    }
}
