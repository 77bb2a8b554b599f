/*
 * A mutable record of one watched segment. setCurrentStatus opens it, and setEndTime, setTotalTime
 * and setPause close it. copyData overwrites all five fields from another record, so a copy can be
 * kept before this one is reused.
 */
package com.xh.lkrdstu.studesktop.bean;

/**
 * 一段观看记录：从 startTime 播放到 endTime（毫秒）；pause 表示这段因暂停而结束
 */
public class StuCwpActionDetail {
    private int status;
    private int startTime;
    private int endTime;
    private int totalTime;
    private boolean pause;

    /**
     * 记录当前状态（1 播放）及这段记录的起点
     */
    public void setCurrentStatus(int status, int progress) {
        // Does not clear endTime or pause. A reused record keeps the previous segment's end until
        // it is set again.
        this.status = status;
        this.startTime = progress;
    }

    /**
     * Copies the values field by field, so the two records share no state afterwards.
     */
    public void copyData(StuCwpActionDetail other) {
        status = other.status;
        startTime = other.startTime;
        endTime = other.endTime;
        totalTime = other.totalTime;
        pause = other.pause;
    }

    public int getStartTime() {
        return startTime;
    }

    public int getEndTime() {
        return endTime;
    }

    public void setEndTime(int endTime) {
        this.endTime = endTime;
    }

    public void setTotalTime(int totalTime) {
        this.totalTime = totalTime;
    }

    public void setPause(boolean pause) {
        this.pause = pause;
    }
}
