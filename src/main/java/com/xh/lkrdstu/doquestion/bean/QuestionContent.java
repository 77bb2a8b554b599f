/*
 * Holds one question's data as received and exposes it through both IQuestionInfo and
 * IQuestionStem. getStem returns the object itself, so one instance serves both roles. Most
 * members are plain accessors. Several interface methods report fields under other names, such as
 * getCatalogId returning the source catalog id and getSystemType returning questionSystemType, and
 * a few return fixed values. Child questions live in childList, filled by addChild or
 * setChildList. Answers live in answerFiles: getQuestionAnswers turns them into AnswerFilesBean
 * copies tagged with this question's id, and getAnswers exposes them as a new list.
 */
package com.xh.lkrdstu.doquestion.bean;

import com.question.format.IQTQuestionAnswer;
import com.xh.common.question.IQuestionInfo;
import com.xh.common.question.IQuestionStem;
import com.xh.questiontype.bean.QTQuestionAnswer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class QuestionContent implements IQuestionInfo, IQuestionStem {

    /**
     * Numeric record id, nullable and separate from the string questionId that the interface
     * methods and answer beans use.
     */
    private Long id;

    /**
     * id
     */
    private String questionId;

    /**
     * 所属教材id
     */
    private String sourceBookId;

    /**
     * 所属教材名称
     */
    private String sourceBookName;

    /**
     * 所属科目Id
     */
    private int subjectId;

    /**
     * 所属科目名称
     */
    private String subjectName;

    /**
     * 来源教材数据类型（1.附加，2.同步）
     */
    private Long source;

    /**
     * 原始教材目录ID
     */
    private String sourceCatalogId;

    /**
     * 系统教材目录ID
     */
    private String systemCatalogId;

    /**
     * 难度系数（1~5）
     */
    private int difficulty;

    /**
     * 描述
     */
    private String description;

    /**
     * 平均错误率
     */
    private int errorRate;

    /**
     * 检查类型 1新增，2更新
     */
    private int checkType;

    /**
     * 创建用户id
     */
    private int createUserId;

    /**
     * 题目使用类型（1.普通2.测试）
     */
    private int questionUserType;

    /**
     * 修改用户id
     */
    private int modifyUserId;

    /**
     * 所属学校id
     */
    private Long schoolId;

    /**
     * 新题目ID
     */
    private String newQuestionId;

    /**
     * 是否锁定录入方式0未锁定，1锁定
     */
    private int lockInputType;

    /**
     * 核实状态0未录入，1未核实，2核实通过，9核实驳回
     */
    private int verifyStatus;

    /**
     * 发布状态
     */
    private int publishStatus;

    /**
     * 标签编码
     */
    private String tagCodes;

    /**
     * 总分数
     */
    private int totalScores;

    /**
     * 始题目索引下标（页面展示使用）
     */
    private int questionIndex;

    /**
     * 修改时间
     */
    private Long modifyTime;

    /**
     * 月考耗时
     */
    private Long costTime;

    /**
     * 系统类型 1-系统题 2-个人题
     */
    private int questionSystemType;

    /**
     * 新增父级题目ID
     */
    private String parentQuestionId;

    /**
     * 子题index-id组合map
     */
    private Map<Integer, String> indexQuestionIdsMap = new LinkedHashMap<>();

    /**
     * 子题id集合
     */
    private Set<String> childQuestionIds;


    /**
     * 结构化题目内容-题干内容 {"stemContent":{"stemContentType":1,"stemContent":"","drawingUrl":"url"}}
     */
    private String stemContent;

    /**
     * 子题id字符串 ，如：11,12,13,14
     */
    private String sonQuestionIds;

    /**
     * Null until setChildList is called or addChild receives its first non-null bean.
     */
    private List<QuestionContent> childList;

    /**
     * 听力内容
     */
    private String listeningUrl;

    /**
     * Has a getter and setter but no interface method, unlike listeningUrl.
     */
    private String listeningName;

    /**
     * 作图方字串
     */
    private String drawingUrl;

    /**
     * 1-文字，2-公式
     */
    private int stemContentType;

    /**
     * 标签节点
     */
    private List<StudentTagBean> nodes;

    //题目答案 {"answerFiles":[{"answerContent":"答案解析","answerContentType":1,"index":1,"inputType":1,"keyboardType":1,"optionsContent":"","optionsNum":1}]
    private List<QTQuestionAnswer> answerFiles;

    /**
     * 试题解析 {"questionAnswerAnalytical":{"corInBookIds":"1,2,3","explainContent":"1.解析文本\n2.附加图","explainContentType":1}}
     */
    private String explainContent;

    /**
     * 答案解析 1-文字，2-公式
     */
    private int explainContentType;


    /**
     * 总分
     */
    public void setTotalScores(int totalScores) {
        // The same value comes back from getTotalScores and, widened to long, from getScore.
        this.totalScores = totalScores;
    }

    public int getPublishStatus() {
        return publishStatus;
    }

    public void setPublishStatus(int publishStatus) {
        this.publishStatus = publishStatus;
    }

    public String getSourceBookId() {
        return sourceBookId;
    }

    public void setSourceBookId(String sourceBookId) {
        this.sourceBookId = sourceBookId;
    }

    public String getSourceCatalogId() {
        return sourceCatalogId;
    }

    public void setSourceCatalogId(String sourceCatalogId) {
        this.sourceCatalogId = sourceCatalogId;
    }

    public String getSystemCatalogId() {
        return systemCatalogId;
    }

    public void setSystemCatalogId(String systemCatalogId) {
        this.systemCatalogId = systemCatalogId;
    }

    public int getDifficulty() {
        return difficulty;
    }

    public void setDifficulty(int difficulty) {
        // Stored without checking the documented 1 to 5 range.
        this.difficulty = difficulty;
    }

    public int getErrorRate() {
        return errorRate;
    }

    public void setErrorRate(int errorRate) {
        this.errorRate = errorRate;
    }

    public String getSourceBookName() {
        return sourceBookName;
    }

    public void setSourceBookName(String sourceBookName) {
        this.sourceBookName = sourceBookName;
    }

    public int getSubjectId() {
        return subjectId;
    }

    public void setSubjectId(int subjectId) {
        this.subjectId = subjectId;
    }

    public int getCreateUserId() {
        return createUserId;
    }

    public void setCreateUserId(int createUserId) {
        this.createUserId = createUserId;
    }

    public int getModifyUserId() {
        return modifyUserId;
    }

    public void setModifyUserId(int modifyUserId) {
        this.modifyUserId = modifyUserId;
    }

    public int getQuestionIndex() {
        return questionIndex;
    }

    public void setQuestionIndex(int questionIndex) {
        this.questionIndex = questionIndex;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setQuestionId(String questionId) {
        // Copied into every AnswerFilesBean built by getQuestionAnswers, so set it before that
        // call.
        this.questionId = questionId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Long getSource() {
        return source;
    }

    public void setSource(Long source) {
        this.source = source;
    }

    public Long getCostTime() {
        return costTime;
    }

    public void setCostTime(Long costTime) {
        this.costTime = costTime;
    }

    public Long getSchoolId() {
        return schoolId;
    }

    public void setSchoolId(Long schoolId) {
        this.schoolId = schoolId;
    }

    public String getNewQuestionId() {
        return newQuestionId;
    }

    public void setNewQuestionId(String newQuestionId) {
        this.newQuestionId = newQuestionId;
    }

    @Override
    public String getStemContent() {
        return stemContent;
    }

    public void setStemContent(String stemContent) {
        // Kept as the raw string given; nothing here parses the JSON described on the field.
        this.stemContent = stemContent;
    }

    public Long getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Long modifyTime) {
        this.modifyTime = modifyTime;
    }

    public List<StudentTagBean> getNodes() {
        return nodes;
    }

    public void setNodes(List<StudentTagBean> nodes) {
        this.nodes = nodes;
    }

    public List<QTQuestionAnswer> getAnswerFiles() {
        return answerFiles;
    }

    public void setAnswerFiles(List<QTQuestionAnswer> answerFiles) {
        // Must be non-null before getQuestionAnswers or getAnswers is called, because both iterate
        // or copy this list directly.
        this.answerFiles = answerFiles;
    }


    public int getQuestionSystemType() {
        return questionSystemType;
    }

    public void setQuestionSystemType(int questionSystemType) {
        // Also reported by getSystemType.
        this.questionSystemType = questionSystemType;
    }

    public void setQuestionUserType(int questionUserType) {
        // Read back only through the overridden getQuestionUserType.
        this.questionUserType = questionUserType;
    }

    public String getTagCodes() {
        return tagCodes;
    }

    public void setTagCodes(String tagCodes) {
        this.tagCodes = tagCodes;
    }


    public String getParentQuestionId() {
        return parentQuestionId;
    }

    public void setParentQuestionId(String parentQuestionId) {
        // Also reported by getParentId.
        this.parentQuestionId = parentQuestionId;
    }

    public void setSonQuestionIds(String sonQuestionIds) {
        this.sonQuestionIds = sonQuestionIds;
    }

    public void setListeningUrl(String listeningUrl) {
        this.listeningUrl = listeningUrl;
    }

    public String getListeningName() {
        return listeningName;
    }

    public void setListeningName(String listeningName) {
        this.listeningName = listeningName;
    }

    public void setDrawingUrl(String drawingUrl) {
        this.drawingUrl = drawingUrl;
    }

    public void setStemContentType(int stemContentType) {
        this.stemContentType = stemContentType;
    }

    @Override
    public int getExplainContentType() {
        return explainContentType;
    }

    public void setExplainContentType(int explainContentType) {
        this.explainContentType = explainContentType;
    }

    public void setExplainContent(String explainContent) {
        this.explainContent = explainContent;
    }

    public int getTotalScores() {
        return totalScores;
    }

    @Override
    public long getScore() {
        // Widens the int total to long, so a total of 100 reads back as 100L.
        return this.totalScores;
    }

    public int getCheckType() {
        return checkType;
    }

    public void setCheckType(int checkType) {
        this.checkType = checkType;
    }

    public int getLockInputType() {
        return lockInputType;
    }

    public void setLockInputType(int lockInputType) {
        this.lockInputType = lockInputType;
    }

    public int getVerifyStatus() {
        return verifyStatus;
    }

    public void setVerifyStatus(int verifyStatus) {
        this.verifyStatus = verifyStatus;
    }

    @Override
    public Boolean isShowAnswer() {
        // Boxes false for every instance, whatever fields are set.
        return false;
    }

    public Map<Integer, String> getIndexQuestionIdsMap() {
        // Returns the stored map itself, not a copy, so callers that change it change this bean.
        // It starts as an empty LinkedHashMap that keeps insertion order.
        return indexQuestionIdsMap;
    }

    public void setIndexQuestionIdsMap(Map<Integer, String> indexQuestionIdsMap) {
        // Replaces the default map; passing null makes the getter return null.
        this.indexQuestionIdsMap = indexQuestionIdsMap;
    }

    public void setChildQuestionIds(Set<String> childQuestionIds) {
        this.childQuestionIds = childQuestionIds;
    }

    public List<QuestionContent> getChildList() {
        return childList;
    }

    public void setChildList(List<QuestionContent> childList) {
        this.childList = childList;
    }


    public List<AnswerFilesBean> getQuestionAnswers() {
        // Builds a fresh list on each call, with one bean per answer in the same order. For
        // example, answers with index 1 and 2 yield two beans carrying index 1 and 2, both holding
        // this question's questionId.
        List<AnswerFilesBean> answerList = new ArrayList<>();
        for (QTQuestionAnswer answer : answerFiles) {
            AnswerFilesBean answerFilesBean = new AnswerFilesBean();
            answerFilesBean.setAnswerContent(answer.getAnswerContent());
            answerFilesBean.setAnswerContentType(answer.getAnswerContentType());
            answerFilesBean.setIndex(answer.getIndex());
            answerFilesBean.setInputType(answer.getInputType());
            answerFilesBean.setKeyboardType(answer.getKeyboardType());
            // The answer's optionsNum goes to the bean's optionNum.
            answerFilesBean.setOptionNum(answer.getOptionsNum());
            answerFilesBean.setQuestionId(questionId);
            answerList.add(answerFilesBean);
        }
        return answerList;
    }

    @Override
    public List<IQTQuestionAnswer> getAnswers() {
        // A new list holding the same answer objects: adding to or removing from it leaves
        // answerFiles unchanged, while edits to an element show in both.
        return new ArrayList<>(answerFiles);
    }

    @Override
    public IQuestionStem getStem() {
        // The object is its own stem, so stem accessors read these same fields.
        return this;
    }

    @Override
    public String getParentId() {
        return getParentQuestionId();
    }

    @Override
    public String getCatalogId() {
        // Reports sourceCatalogId; systemCatalogId is not used by any interface method here.
        return getSourceCatalogId();
    }

    @Override
    public int getSystemType() {
        return questionSystemType;
    }

    @Override
    public int getQuestionLayoutType() {
        // Reports layoutType, which is 1 unless setLayoutType changed it.
        return layoutType;
    }

    @Override
    public int getQuestionUserType() {
        return questionUserType;
    }

    @Override
    public String getExplainContent() {
        return explainContent;
    }

    @Override
    public Set<String> getChildQuestionIds() {
        return childQuestionIds;
    }

    @Override
    public int getStemContentType() {
        return stemContentType;
    }

    @Override
    public String getQuestionId() {
        return questionId;
    }

    /**
     * The initialiser runs at construction, so every new instance reports layout type 1.
     */
    private int layoutType = 1;

    public int getLayoutType() {
        return layoutType;
    }

    @Override
    public String getListeningUrl() {
        return listeningUrl;
    }

    @Override
    public String getSonQuestionIds() {
        return sonQuestionIds;
    }

    @Override
    public String getDrawingUrl() {
        return drawingUrl;
    }

    @Override
    public String getNumber() {
        // Fixed empty value for every instance.
        return "";
    }

    public void addChild(QuestionContent bean) {
        // A null child is ignored without creating the list.
        if (bean == null) {
            return;
        }
        // Created lazily, so a bean with no children keeps childList null; the same bean added
        // twice appears twice.
        if (childList == null) {
            childList = new ArrayList<>();
        }
        childList.add(bean);
    }

    public void setLayoutType(int layoutType) {
        this.layoutType = layoutType;
    }

    public String getSubjectName() {
        return subjectName;
    }

    public void setSubjectName(String subjectName) {
        this.subjectName = subjectName;
    }

    @Override
    public boolean isMatchCase() {
        // Always false, independent of the answers.
        return false;
    }

    @Override
    public String getUserType() {
        // Fixed empty value; questionUserType is reported through getQuestionUserType instead.
        return "";
    }
}
