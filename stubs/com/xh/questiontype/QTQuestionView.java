// Stand-in for the maker's question-type SDK (com.xh.questiontype, not served): only the members this app calls.
package com.xh.questiontype;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.xh.lkrdstu.R;
import com.xh.questiontype.bean.QTQuestion;
import com.xh.questiontype.bean.QTResultEntity;

/**
 * 题目视图：持有一道题；最上面是整题的批阅结果图，下面每个作答结果一行，行内是对/错图。
 */
public class QTQuestionView extends LinearLayout {

    /** 点击题干图片 */
    public interface StemImgListener {
    }

    /** 点击听力 */
    public interface QTListeningClickListener {
    }

    private QTQuestion question;
    private QTHWHelper.HWConfig hwConfig;
    private StemImgListener stemImgListener;
    private QTListeningClickListener listeningClickListener;

    public QTQuestionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /**
     * 显示题目（重新设置即按当前作答结果刷新）
     */
    public void setQuestion(QTQuestion question) {
        this.question = question;
        removeAllViews();
        SparseArray<QTResultEntity> results = question.getQTQuestionEntity().getResultDataSparse();
        addView(proofreadImage(R.id.qt_proofread_result_iv, results.size() > 0));
        for (int i = 0; i < results.size(); i++) {
            int proofreadResult = results.valueAt(i).getProofreadResult();
            FrameLayout row = new FrameLayout(getContext());
            row.addView(proofreadImage(R.id.qt_proofread_right_iv, proofreadResult == 1));
            row.addView(proofreadImage(R.id.qt_proofread_wrong_iv, proofreadResult == 2));
            addView(row);
        }
    }

    private ImageView proofreadImage(int id, boolean visible) {
        ImageView image = new ImageView(getContext());
        image.setId(id);
        image.setVisibility(visible ? View.VISIBLE : View.GONE);
        return image;
    }

    public QTQuestion getQuestion() {
        return question;
    }

    public void setStemImgListener(StemImgListener listener) {
        stemImgListener = listener;
    }

    public void setQTListeningClickListener(QTListeningClickListener listener) {
        listeningClickListener = listener;
    }

    public void setHWConfig(QTHWHelper.HWConfig config) {
        hwConfig = config;
    }

    public QTHWHelper.HWConfig getHWConfig() {
        return hwConfig;
    }
}
