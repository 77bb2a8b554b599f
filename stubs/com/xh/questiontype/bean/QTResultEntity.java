// Stand-in for the maker's question-type SDK (com.xh.questiontype, not served): only the members this app calls.
package com.xh.questiontype.bean;

/**
 * 一个小题（或一个空）的作答结果；随作答 json 一起提交，需能被 Gson 读写
 */
public class QTResultEntity {

    /** 小题序号 */
    private int index;
    /** 学生作答 */
    private String stuReply;
    /** 学生订正 */
    private String stuReviseData;
    /** 老师批改 */
    private String tchCorrect;
    /** 老师批改订正 */
    private String tchCorrectReviseData;
    /** 批阅结果：0-未批阅，1-对，2-错 */
    private int proofreadResult;
    /** 作答方式 */
    private int inputType;
    private boolean showProofreadRed;
    private boolean repeatRevise;
    private boolean tchRepeatRevise;
    private boolean showAnswerImg;
    private boolean seekHelp;
    /** 多空题的空序号，-1 表示未作答 */
    private int sectionIndex = -1;
    /** 该空的批阅结果：1-对 */
    private int sectionProofreadResult;
    private int answerImgLeftMargin;
    private int answerImgTopMargin;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getStuReply() {
        return stuReply;
    }

    public void setStuReply(String stuReply) {
        this.stuReply = stuReply;
    }

    public String getStuReviseData() {
        return stuReviseData;
    }

    public void setStuReviseData(String stuReviseData) {
        this.stuReviseData = stuReviseData;
    }

    public String getTchCorrect() {
        return tchCorrect;
    }

    public void setTchCorrect(String tchCorrect) {
        this.tchCorrect = tchCorrect;
    }

    public String getTchCorrectReviseData() {
        return tchCorrectReviseData;
    }

    public void setTchCorrectReviseData(String tchCorrectReviseData) {
        this.tchCorrectReviseData = tchCorrectReviseData;
    }

    public int getProofreadResult() {
        return proofreadResult;
    }

    public void setProofreadResult(int proofreadResult) {
        this.proofreadResult = proofreadResult;
    }

    public int getInputType() {
        return inputType;
    }

    public void setInputType(int inputType) {
        this.inputType = inputType;
    }

    public boolean isShowProofreadRed() {
        return showProofreadRed;
    }

    public void setShowProofreadRed(boolean showProofreadRed) {
        this.showProofreadRed = showProofreadRed;
    }

    public boolean isRepeatRevise() {
        return repeatRevise;
    }

    public void setRepeatRevise(boolean repeatRevise) {
        this.repeatRevise = repeatRevise;
    }

    public boolean isTchRepeatRevise() {
        return tchRepeatRevise;
    }

    public void setTchRepeatRevise(boolean tchRepeatRevise) {
        this.tchRepeatRevise = tchRepeatRevise;
    }

    public boolean isShowAnswerImg() {
        return showAnswerImg;
    }

    public void setShowAnswerImg(boolean showAnswerImg) {
        this.showAnswerImg = showAnswerImg;
    }

    public boolean isSeekHelp() {
        return seekHelp;
    }

    public void setSeekHelp(boolean seekHelp) {
        this.seekHelp = seekHelp;
    }

    public int getSectionIndex() {
        return sectionIndex;
    }

    public void setSectionIndex(int sectionIndex) {
        this.sectionIndex = sectionIndex;
    }

    public int getSectionProofreadResult() {
        return sectionProofreadResult;
    }

    public void setSectionProofreadResult(int sectionProofreadResult) {
        this.sectionProofreadResult = sectionProofreadResult;
    }

    public int getAnswerImgLeftMargin() {
        return answerImgLeftMargin;
    }

    public void setAnswerImgLeftMargin(int answerImgLeftMargin) {
        this.answerImgLeftMargin = answerImgLeftMargin;
    }

    public int getAnswerImgTopMargin() {
        return answerImgTopMargin;
    }

    public void setAnswerImgTopMargin(int answerImgTopMargin) {
        this.answerImgTopMargin = answerImgTopMargin;
    }
}
