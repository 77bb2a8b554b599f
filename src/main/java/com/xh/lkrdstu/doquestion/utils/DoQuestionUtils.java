/*
 * Static helpers for the answering flow that work on each question's SparseArray of QTResultEntity
 * results. They decide whether a question or its sub-questions are fully answered, score
 * auto-judged types, and pack answers into StudentQuestionBean JSON for submission.
 * dealChoiceQuestion is the common first step, trimming type 1 results to their lowest-key entry
 * before anything is counted. Answers of types that need proofreading are written to a file whose
 * path replaces each stuReply; needUploadPaths collects stored paths that are existing ".hw"
 * files, and convertPathsToUrls swaps existing local paths for URLs from a map.
 */
package com.xh.lkrdstu.doquestion.utils;

import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.xh.basecommon.StudentClassRoomConfig;
import com.xh.lkrdstu.R;
import com.xh.lkrdstu.doquestion.bean.QuestionBean;
import com.xh.lkrdstu.doquestion.bean.QuestionResultBean;
import com.xh.lkrdstu.doquestion.bean.ReDoQuestionBean;
import com.xh.lkrdstu.doquestion.bean.StudentQuestionBean;
import com.xh.questiontype.bean.QTQuestion;
import com.xh.questiontype.bean.QTQuestionAnswer;
import com.xh.questiontype.bean.QTResultEntity;
import com.xh.questiontype.factor.QTDoingFactor;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DoQuestionUtils {

    /**
     * 判断当前做题是否完成
     * 完成的定义为：所有题量都有答案
     * @return {@code false} 未完成, {@code true} 完成
     */
    public static boolean judgeDoingProblemFinish(QTQuestion curQtQuestion){
        //处理选择题多选的特殊情况
        SparseArray<QTResultEntity> qtResultDataSparse = dealChoiceQuestion(curQtQuestion);

        //判断是否完成

        if(  judgeDoingProblemFinishIml(qtResultDataSparse)){
            // The check prunes the array dealChoiceQuestion returned: for type 1 that is a fresh
            // one-entry copy, otherwise it is the question's own array, which gets edited in
            // place.
            return true;
        }else {
            return false;
        }
    }

    /**
     * 判断当前做题是否完成（适用于综合题）
     * 完成的定义为：所有题量都有答案
     * @return {@code false} 未完成, {@code true} 完成
     */
    public static boolean judgeDoingProblemFinishForComplex(List<QTQuestion> curQtSonQuestions){


        // Every son question must be finished; the first unfinished one returns false, and an
        // empty list returns true.
        for (int i = 0; i < curQtSonQuestions.size(); i++) {
            QTQuestion qtQuestion = curQtSonQuestions.get(i);
            //特殊题型(系统题型10)，dealChoiceQuestion(curQtQuestion)无法处理
            if (qtQuestion.getQTQuestionEntity().getQuestionContent().getQuestionSystemType()
                == 10) {
                // Type 10 is judged by sectionIndex on its raw result array instead of by
                // stuReply.
                if (!judgeDoingForSubsection(qtQuestion.getQTQuestionEntity().getResultDataSparse())) {
                    return false;
                }
                continue;
            }

            //处理选择题多选的特殊情况
            SparseArray<QTResultEntity> qtResultDataSparse = dealChoiceQuestion(qtQuestion);


            //判断是否完成
            if(!judgeDoingProblemFinishIml(qtResultDataSparse)){
                return false;
            }
        }
        return true;
    }

    /**
     * Counts a result as answered when its sectionIndex is not -1; the result array must be
     * non-null, and null counts as unfinished.
     */
    private static boolean judgeDoingForSubsection(
        SparseArray<QTResultEntity> resultDataSparse) {
        if (resultDataSparse == null) return false;

        /*清除index = -1的无效数据*/
        for (int i = 0; i < resultDataSparse.size(); i++) {
            // Keeps an entry only if its key equals its position, editing the caller's array.
            // Example: keys {-1,0,1}: at i=0 indexOfKey(0)=1, so position 0 (key -1) is removed,
            // leaving {0,1}.
            if (resultDataSparse.indexOfKey(i) != i) {
                resultDataSparse.removeAt(i);
            }
        }
        int count = resultDataSparse.size();
        // No sub-results left after pruning means there is nothing to answer, so the question
        // counts as finished.
        if (count == 0) return true;

        int hasAnswerCount = 0;

        for (int i = 0; i < count; i++) {
            // get(i) looks up by key, which after pruning matches position; a missing entity
            // counts as unanswered.
            QTResultEntity entity = resultDataSparse.get(i);
            if (entity != null && entity.getSectionIndex() != -1) {
                hasAnswerCount++;
            }
        }

        // hasAnswerCount can never exceed count, so this is true only when every entry is
        // answered.
        return hasAnswerCount >= count;
    }

    /**
     * 判断当前做题是否完成
     * 完成的定义为：所有题量都有答案
     * @return {@code false} 未完成, {@code true} 完成
     */
    private static boolean judgeDoingProblemFinishIml(SparseArray<QTResultEntity> resultDataSparse){
        // A question with no result array counts as unfinished.
        if (resultDataSparse==null) return false;

        /*清除index = -1的无效数据*/
        for (int i = 0; i < resultDataSparse.size(); i++) {
            // Same pruning as judgeDoingForSubsection, again done in place on the array passed in.
            if (resultDataSparse.indexOfKey(i) != i) {
                resultDataSparse.removeAt(i);
            }
        }

        int count = resultDataSparse.size();

        //没有小题，默认回答了
        if (count==0) return true;

        int hasAnswerCount = 0;
        for (int i = 0; i < count; i++)
        {
            // Looked up by key i, relying on the pruning to make keys equal positions.
            QTResultEntity qtResultEntity = resultDataSparse.get(i);
            if (qtResultEntity == null){
                continue;
            }
            // Null or empty stuReply means unanswered. Example: three entries with one empty reply
            // gives 2 >= 3, so the result is false.
            if (TextUtils.isEmpty(qtResultEntity.getStuReply())){
                continue;
            }
            hasAnswerCount++;
        }

        return hasAnswerCount >= count;

    }

    /**
     * 处理选择题多选的特殊情况
     */
    public static SparseArray<QTResultEntity> dealChoiceQuestion(QTQuestion curQtQuestion){
        //处理选择题多选的特殊情况
        SparseArray<QTResultEntity> qtResultDataSparse = null;
        // Type 1 gets a separate array, so the pruning in the finish checks never touches the
        // stored results of a choice question.
        SparseArray<QTResultEntity> newResultSparse = new SparseArray<>();
        try {
            qtResultDataSparse = curQtQuestion.getQTQuestionEntity().getResultDataSparse();
            // SparseArray keys are sorted ascending, so keyAt(0) is the smallest key; only that
            // entry is kept for type 1.
            if(curQtQuestion.getQTQuestionEntity().getQuestionContent().getQuestionSystemType() == 1
                    && qtResultDataSparse!=null && qtResultDataSparse.size()>0){
                //选择题只保留第一个作答结果
                int correctKey = qtResultDataSparse.keyAt(0);
                newResultSparse.append(correctKey,qtResultDataSparse.get(correctKey));
                return newResultSparse;
            }
        }
        catch (Exception e) {
            // If any lookup throws, the method falls back to whatever array was already read,
            // which is null if reading it failed.
            e.printStackTrace();
        }

        // Non-type-1 questions and empty arrays return the question's own array, not a copy.
        return qtResultDataSparse;
    }

    /**
     * @desc 将做答的信息转为存储对象
     * @param studentQuestionBean 待返回bean
     * @param curQuestion 当前的问题
     */
    public static void storeStudentQuestionBean(Boolean isPass, StudentQuestionBean studentQuestionBean, QTQuestion curQuestion){

        // The loop below reads qtResultDataSparse, so this method expects the question to have a
        // result array.
        SparseArray<QTResultEntity> qtResultDataSparse = dealChoiceQuestion(curQuestion);

        // The content must be a QuestionBean, or the cast throws ClassCastException.
        QuestionBean questionBean = (QuestionBean) curQuestion.getQTQuestionEntity().getQuestionContent();

        List<QTResultEntity> saveResultEntities = new ArrayList<QTResultEntity>(qtResultDataSparse.size());

        int count = 0;
        int rightCount = 0;
        for (int i = 0; i < qtResultDataSparse.size(); i++) {
            int  key = qtResultDataSparse.keyAt(i);
            QTResultEntity qtResultEntity = qtResultDataSparse.get(key);
            // Copies each entity, so setting stuReply to a file path below leaves the live results
            // shown on screen unchanged.
            QTResultEntity entity = lowCopyNewQTResultEntity(qtResultEntity);
            // proofreadResult 1 is counted as right; this count is stored whatever the question
            // type.
            if (entity.getProofreadResult() == 1) {
                rightCount++;
            }
            count++;
            saveResultEntities.add(entity);
        }

        int answerType;

        Gson gson = new Gson();
        String studentAnswer = gson.toJson(saveResultEntities);

        // For types needing proofreading, the full JSON goes to a file and every copy's stuReply
        // becomes that single path, so studentAnswer stores a path reference rather than the
        // replies.
        if (!isNotNeedProofread(questionBean.getQuestionSystemType())){
            //将该做答信息的json字符串保存到文件
            String answerPath = FileUtils.writeHandWrite2File(studentAnswer);

            //将每个作答结果的stuReply替换为文件路径
            for (int i = 0; i < saveResultEntities.size(); i++) {
                QTResultEntity entity = saveResultEntities.get(i);
                entity.setStuReply(answerPath);
            }
            //转回json
            studentAnswer = gson.toJson(saveResultEntities);
            answerType = 1;
            // A null isPass counts as not passed.
            studentQuestionBean.setPassed(isPass != null && isPass ? true : false);
        }else {
            // Auto-judged types keep the replies inline and pass only when every entry is right.
            // Example: 3 entries with 2 right gives false, and 0 entries gives true (0 == 0).
            answerType = 2;
            //无需批阅的题目直接取本地批阅结果
            studentQuestionBean.setPassed(count == rightCount);
        }

        //做题相关的信息：小题总数、小题正确个数、做答内容、答案类型、
        //问题ID、父问题ID、系统题型、用户题型
        studentQuestionBean.setCount(count);
        studentQuestionBean.setRight(rightCount);
        studentQuestionBean.setStudentAnswer(studentAnswer);
        studentQuestionBean.setAnswerType(answerType);
        studentQuestionBean.setQuestionId(questionBean.getQuestionId());
        // The son question id is set to the question's own id.
        studentQuestionBean.setSonQuestionId(questionBean.getQuestionId());
        studentQuestionBean.setParentQuestionId(questionBean.getParentQuestionId());
        studentQuestionBean.setQuestionSystemType(questionBean.getQuestionSystemType());
        studentQuestionBean.setQuestionUserType(questionBean.getQuestionUserType());
    }

    /**
     * 将QTResultEntity赋值到新的对象
     * @param qtResultEntityOriginal 原来的QTResultEntity
     * @return  QTResultEntity
     */
    private static QTResultEntity lowCopyNewQTResultEntity(final QTResultEntity qtResultEntityOriginal){
        // Only the fields set below are carried over; any other QTResultEntity field keeps its
        // default and is dropped from stored answers unless a line is added here.
        QTResultEntity entity = new QTResultEntity();

        entity.setIndex(qtResultEntityOriginal.getIndex());
        entity.setStuReply(qtResultEntityOriginal.getStuReply());
        entity.setStuReviseData(qtResultEntityOriginal.getStuReviseData());
        entity.setTchCorrect(qtResultEntityOriginal.getTchCorrect());
        entity.setTchCorrectReviseData(qtResultEntityOriginal.getTchCorrectReviseData());
        entity.setProofreadResult(qtResultEntityOriginal.getProofreadResult());
        entity.setInputType(qtResultEntityOriginal.getInputType());
        entity.setShowProofreadRed(qtResultEntityOriginal.isShowProofreadRed());
        entity.setRepeatRevise(qtResultEntityOriginal.isRepeatRevise());
        entity.setTchRepeatRevise(qtResultEntityOriginal.isTchRepeatRevise());
        entity.setShowAnswerImg(qtResultEntityOriginal.isShowAnswerImg());
        entity.setSeekHelp(qtResultEntityOriginal.isSeekHelp());

        entity.setSectionIndex(qtResultEntityOriginal.getSectionIndex());
        entity.setSectionProofreadResult(qtResultEntityOriginal.getSectionProofreadResult());
        entity.setAnswerImgLeftMargin(qtResultEntityOriginal.getAnswerImgLeftMargin());
        entity.setAnswerImgTopMargin(qtResultEntityOriginal.getAnswerImgTopMargin());

        return entity;
    }

    /**
     * @desc 隐藏掉主观题的批阅结果
     */
    public static void hideProofreadImage(ViewGroup viewGroup){
        // Recurses into every ViewGroup. For a plain View, findViewById matches only the view
        // itself, so each leaf is hidden only if it carries one of the three proofreading IDs.
        int count = viewGroup.getChildCount();

        for (int i = 0; i < count; i++) {
            View childAt = viewGroup.getChildAt(i);
            if (childAt instanceof ViewGroup) {
                hideProofreadImage((ViewGroup) childAt);
            } else {
                ImageView image = childAt.findViewById(R.id.qt_proofread_result_iv);
                if (image != null)
                {
                    image.setVisibility(View.GONE);
                }

                ImageView errorImage = childAt.findViewById(R.id.qt_proofread_wrong_iv);
                if (errorImage != null) errorImage.setVisibility(View.GONE);
                ImageView rightImage = childAt.findViewById(R.id.qt_proofread_right_iv);
                if (rightImage != null) rightImage.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 多选题目
     */
    public static boolean isMultiChoice(QTQuestion curQtQuestion){
        //多选
        boolean isMultiChoice = false;
        // True only for system type 1 with more than one answer file; a null answer list gives
        // false.
        int answerCount;
        List<QTQuestionAnswer> answerFileList = curQtQuestion.getQTQuestionEntity()
            .getQuestionContent().getAnswerFileList();
        if (answerFileList != null) {
            answerCount = curQtQuestion.getQTQuestionEntity().getQuestionContent().getAnswerFileList().size();
            isMultiChoice = curQtQuestion.getQTQuestionEntity().getQuestionContent().getQuestionSystemType() == 1
                && answerCount>1;
        }

        return isMultiChoice;
    }

    /**
     * 获取需要上传的手写文件路径
     */
    public static List<String> needUploadPaths(List<StudentQuestionBean> questionBeanList) {
        // Each studentAnswer must hold a JSON array of QTResultEntity. A null list yields an empty
        // result.
        List<String> needUploadPaths = new ArrayList<>();

        for (int i = 0; questionBeanList != null && i < questionBeanList.size(); i++) {
            StudentQuestionBean studentQuestionBean = questionBeanList.get(i);
            String studentAnswer = studentQuestionBean.getStudentAnswer();

            List<QTResultEntity> resultEntities = new Gson().fromJson(studentAnswer, new TypeToken<List<QTResultEntity>>(){}.getType());

            for (int j = 0; j < resultEntities.size(); j++) {
                QTResultEntity qtResultEntity = resultEntities.get(j);
                String stuReply = qtResultEntity.getStuReply();
                if (!TextUtils.isEmpty(stuReply)) {
                    File file = new File(stuReply);
                    if (file.exists() && file.isFile() && file.getAbsolutePath().endsWith(".hw")) {
                        // Entries sharing one path, as storeStudentQuestionBean produces, add that
                        // path once per entry, so the list can hold duplicates.
                        needUploadPaths.add(stuReply);
                    }
                }
            }
        }

        return needUploadPaths;
    }

    /**
     * 将本地路径修改为成远程路径
     * @param questionBeanList 待处理的信息
     * @param httpUrls 远程路径map
     * @return 修改好的远程路径信息
     */
    public static List<StudentQuestionBean> convertPathsToUrls(List<StudentQuestionBean> questionBeanList, Map<String, String> httpUrls){
        // Edits the beans in the given list in place and returns that same list.
        for (int i = 0; questionBeanList != null && i < questionBeanList.size(); i++) {
            StudentQuestionBean studentQuestionBean = questionBeanList.get(i);
            String studentAnswer = studentQuestionBean.getStudentAnswer();

            List<QTResultEntity> resultEntities = new Gson().fromJson(studentAnswer, new TypeToken<List<QTResultEntity>>(){}.getType());

            for (int j = 0; j < resultEntities.size(); j++) {
                QTResultEntity qtResultEntity = resultEntities.get(j);
                if (!TextUtils.isEmpty(qtResultEntity.getStuReply())) {
                    // Only replies naming an existing file are replaced; a path missing from
                    // httpUrls becomes null.
                    if (new File(qtResultEntity.getStuReply()).exists()) {
                        qtResultEntity.setStuReply(httpUrls.get(qtResultEntity.getStuReply()));
                    }
                }
            }
            // Re-serialises so studentAnswer holds the URLs instead of local paths.
            studentQuestionBean.setStudentAnswer(new Gson().toJson(resultEntities));
        }

        return questionBeanList;
    }

    /**
     * 获取做题的localId（学生ID加当前时间的MD5）
     */
    public static String getLocalId(){
        StudentClassRoomConfig config = StudentClassRoomConfig.getInstance();
        String localId =  "" + config.getStudentId();
        long date = System.currentTimeMillis();
        // The student id and current millis are joined before hashing. Example: id 42 at millis
        // 1000 hashes "421000"; two calls in the same millisecond give the same id.
        return FileUtils.getMD5Str(String.format(Locale.getDefault(), "%s%s", localId,date));
    }

    /**
     * 剔除重做集合的问题
     */
    public static List<QTQuestion> filterWrongQuestions(List<QTQuestion> qtQuestions, List<ReDoQuestionBean> reDoQuestionBeans){
        // Removes matching questions from qtQuestions itself rather than from a copy; each redo id
        // must be non-null.
        for (int i = 0; reDoQuestionBeans!=null && i < reDoQuestionBeans.size(); i++) {
            String wrongId = reDoQuestionBeans.get(i).getQuestionId();

            for (int j = 0; j < qtQuestions.size(); j++) {
                QTQuestion qtQuestion = qtQuestions.get(j);

                if (wrongId.equals(qtQuestion.getQTQuestionEntity().getQuestionContent().getQuestionId())) {
                    qtQuestions.remove(qtQuestion);
                }
            }
        }

        return qtQuestions;
    }

    /**
     * 获取不需要批阅的当前指定问题的无需批阅的题量，无需批阅的正确题量
     * @param isSubsection  是不是复合题
     */
    public static QuestionResultBean calculateAccuracy(boolean isSubsection, List<QTQuestion> qtQuestions){
        //记录无需批阅的题的正确题量
        int mNotNeedProofreadRightCount = 0;
        //记录无需批阅的题量
        int mNotNeedProofreadCount = 0;

        // With isSubsection set, index 0 is the parent question and is skipped.
        for (int i = 0; i < qtQuestions.size(); i++) {
            //综合题的时候,大题不在内
            if (isSubsection && i == 0) continue;

            QTQuestion qtQuestion = qtQuestions.get(i);

            int questionSystemType = qtQuestion.getQTQuestionEntity().getQuestionContent().getQuestionSystemType();
            boolean notNeedProofread = isNotNeedProofread(questionSystemType);
            // Only types that need no proofreading are counted; the others are left out of both
            // totals.
            if (notNeedProofread) {
                boolean autoProofreadRight;
                if (questionSystemType == 10) {
                    int rightCount = QTDoingFactor.autoProofreadMultiSubSectionType(
                            qtQuestion.getQTQuestionEntity().getQuestionContent(),
                            qtQuestion.getQTQuestionEntity().getResultDataSparse());
                    // A type 10 question counts as right only when the factor reports exactly 1.
                    if (rightCount == 1) {
                        autoProofreadRight = true;
                    } else {
                        autoProofreadRight = false;
                    }
                } else {
                    autoProofreadRight = isAutoProofreadRight(qtQuestion);
                }

                if (autoProofreadRight) {
                    mNotNeedProofreadRightCount ++;
                }
                mNotNeedProofreadCount ++;
            }
        }

        QuestionResultBean resultBean = new QuestionResultBean();
        resultBean.setNotNeedProofreadCount(mNotNeedProofreadCount);
        resultBean.setNotNeedProofreadRightCount(mNotNeedProofreadRightCount);

        return resultBean;
    }

    /**
     * 客观题当前的问题是否正确
     * @return true:正确，，false:错误
     */
    public static boolean isAutoProofreadRight(QTQuestion curQtQuestion){
        SparseArray<QTResultEntity> qtResultDataSparse = dealChoiceQuestion(curQtQuestion);
        // A question with no result array is never right.
        if (qtResultDataSparse == null) return false;

        int hasRightNum = 0;


        for (int i = 0; i < qtResultDataSparse.size(); i++) {
            int key = qtResultDataSparse.keyAt(i);
            QTResultEntity qtResultEntity = qtResultDataSparse.get(key);
            // For type 1 only the lowest-key entry is checked, because of dealChoiceQuestion.
            if (qtResultEntity.getProofreadResult() == 1){
                hasRightNum++;
            }
        }

        // Every entry must have proofreadResult 1; an empty array gives 0 >= 0, which is true.
        return  hasRightNum >= qtResultDataSparse.size();
    }

    /**
     * 格式化正确率
     */
    public static String formatAccuracy(int mNotNeedProofreadRightCount, int mNotNeedProofreadCount){
        // A zero total returns "0.00" instead of dividing by zero.
        if (mNotNeedProofreadCount > 0){
            DecimalFormat decimalFormat = new DecimalFormat("0.00");
            // Example: 2 right of 3 gives 66.666…, formatted as "66.67"; DecimalFormat uses the
            // default locale's decimal separator.
            float accuracy = (float) mNotNeedProofreadRightCount / mNotNeedProofreadCount * 100;
            return decimalFormat.format(accuracy);
        }else {
            return "0.00";
        }
    }

    /**
     * 判断不需要批阅的题目(客观题/填空题/表格填空题...)
     * @param questionSystemType    题目类型
     * @return  是否不需要批阅的
     */
    public static boolean isNotNeedProofread(int questionSystemType){
        // Types 1, 2, 4, 7, 9, 10, 11 and 12 are auto-judged; every other type, for example 3,
        // goes the file-and-proofread route in storeStudentQuestionBean.
        return 1 == questionSystemType
                || 2 == questionSystemType
                || 4 == questionSystemType ||
                7 == questionSystemType ||
                9 == questionSystemType ||
                10 == questionSystemType ||
                11 == questionSystemType ||
                12 == questionSystemType;

    }
}
