// Stand-in for the maker's question-type SDK (com.xh.questiontype, not served): only the members this app calls.
package com.xh.questiontype.factor;

import android.util.SparseArray;

import com.xh.questiontype.bean.QTQuestionAnswer;
import com.xh.questiontype.bean.QTQuestionContent;
import com.xh.questiontype.bean.QTResultEntity;

import java.util.List;

/**
 * 做题时的本地批阅
 */
public class QTDoingFactor {

    /**
     * 多空题（系统题型10）的本地批阅：每个空的批阅结果（sectionProofreadResult，1 为对）汇总成整题结果。
     * 空的个数取答案个数与已作答空数中的大者，未作答的空算错。
     *
     * @return 0-错（没有答对的空），1-对（所有空都对），2-半对（部分空对）
     */
    public static int autoProofreadMultiSubSectionType(QTQuestionContent content, SparseArray<QTResultEntity> results) {
        List<QTQuestionAnswer> answers = content.getAnswerFileList();
        int answered = 0;
        int right = 0;
        for (int i = 0; results != null && i < results.size(); i++) {
            QTResultEntity entity = results.valueAt(i);
            if (entity == null || entity.getSectionIndex() == -1) {
                continue;
            }
            answered++;
            if (entity.getSectionProofreadResult() == 1) {
                right++;
            }
        }
        int sections = Math.max(answers == null ? 0 : answers.size(), answered);
        if (right == 0) {
            return 0;
        }
        return right == sections ? 1 : 2;
    }
}
