/*
 * Builds one ViewPager page per child question, inflating a QTQuestionView for each position and
 * keeping live pages in two position-keyed caches. instantiateItem fills both caches and
 * destroyItem empties them. The public methods that change handwriting settings, collect questions
 * or reload them therefore reach only the pages the pager currently holds. When a shared
 * HandWritingToolView is given, each new page starts with its current handwriting settings.
 */
package com.xh.lkrdstu.doquestion.adapter;

import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.xh.common.util.ToastUtils;
import com.xh.handwritingtool.bean.HandWritingToolMoreConfig;
import com.xh.handwritingtool.weiget.HandWritingToolView;
import com.xh.lkrdstu.R;
import com.xh.lkrdstu.doquestion.utils.DoQuestionUtils;
import com.xh.questiontype.QTHWHelper;
import com.xh.questiontype.QTQuestionView;
import com.xh.questiontype.bean.QTQuestion;

import java.util.ArrayList;
import java.util.List;

/**
 * 子题ViewPager 适配器  可以低效性子题内的某些操作，如：划线，笔锋， 组合题 材料文本的引用， 通过 viewHolderList 直接获子题的View中某个View，及调用 View中的方法
 */
public class SonQuestionPagerAdapter extends PagerAdapter {

    /**
     * Held by reference, so getCount follows later changes to the caller's list; a null list gives
     * zero pages.
     */
    private List<QTQuestion> dataList;
    /**
     * Page roots keyed by position; viewHolderList holds the same keys, and both are added and
     * removed together.
     */
    private SparseArray<View> viewList;
    private SparseArray<ViewHolder> viewHolderList;
    /**
     * 笔锋 画线的 ViewGroup
     */
    private HandWritingToolView paintsView;

    /**
     * Capacities come from getCount, which reads dataList, so dataList must be assigned first; a
     * null curPaintsView means no settings are applied to new pages.
     */
    public SonQuestionPagerAdapter(List<QTQuestion> dataList, HandWritingToolView curPaintsView) {
        this.dataList = dataList;
        viewList = new SparseArray<>(getCount());
        viewHolderList = new SparseArray<>(getCount());
        paintsView = curPaintsView;
    }

    @Override
    public int getCount() {
        return dataList == null ? 0 : dataList.size();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // A cached holder is looked up only when position is below the number of cached entries;
        // otherwise the page is treated as not cached.
        ViewHolder viewHolder = position < viewHolderList.size() ? viewHolderList.get(position) : null;
        if (viewHolder != null) {//instantiateItem 可能被回调两次，先移除旧的缓存
            viewHolderList.remove(position);
            viewList.remove(position);
        }
        // Inflated without attaching so it can be added explicitly after the question is set.
        View view = LayoutInflater.from(container.getContext()).inflate(R.layout.view_son_question, container, false);
        viewHolder = new ViewHolder(view);
        QTQuestion qtQuestion = dataList.get(position);
        // If setting the question throws, the trace is printed and the page is still added and
        // cached.
        try {
            viewHolder.qtSonQuestionView.setQuestion(qtQuestion);

            // On detach, the stem image and listening click listeners are cleared from the
            // question view.
            viewHolder.qtSonQuestionView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {

                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    if (v instanceof QTQuestionView) {//避免内存泄漏
                        QTQuestionView qtQuestionView = (QTQuestionView) v;
                        qtQuestionView.setStemImgListener(null);
                        qtQuestionView.setQTListeningClickListener(null);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        container.addView(view);
        viewHolderList.put(position, viewHolder);
        viewList.put(position, view);
        if(paintsView != null){ //如果笔锋对象不为空，则将子题view的笔锋类型修改为选题的笔锋类型

            // Reads the tool's current settings so a page created later matches the tool already
            // selected.
            HandWritingToolMoreConfig handWritingConfig = paintsView.getHandWritingConfig();
            setHandWritingConfig(viewHolder.qtSonQuestionView, handWritingConfig);

        }

        // The root view is also the page key, which isViewFromObject matches by identity.
        return view;
    }

    /**
     * 给所有出现的子题设置手写的配置，制图和划线配置的是同一个
     * @param handWritingConfig 子题手写公共的配置
     */
    public void setHandWritingToolMoreConfig(HandWritingToolMoreConfig handWritingConfig){
        // Only cached pages change here; pages created later read their settings from paintsView
        // instead.
        if(viewHolderList != null){
            for (int i=0;i<viewHolderList.size(); i++){
                setHandWritingConfig(viewHolderList.valueAt(i).qtSonQuestionView,handWritingConfig);
            }
        }
    }

    /**
     * 给每个子题设置手写的配置，制图和划线配置的是同一个
     * @param qtSonQuestionView 每个子题
     * @param handWritingConfig 子题手写公共的配置
     */
    private void setHandWritingConfig(QTQuestionView qtSonQuestionView,HandWritingToolMoreConfig handWritingConfig){
        // A null config is ignored, so the view keeps its previous settings.
        if(handWritingConfig != null){
            QTHWHelper.HWConfig questionHWConfig = new QTHWHelper.HWConfig();
            // The graphics type wins when it is non-null; a null graphics type falls back to the
            // line type.
            questionHWConfig.setDrawType(
                    handWritingConfig.getDrawGraphicsType() == null ? handWritingConfig.getDrawLineType() : handWritingConfig.getDrawGraphicsType());
            questionHWConfig.setPenColor(handWritingConfig.getPenColorRes());
            questionHWConfig.setGeometryPaintColor(handWritingConfig.getPenColorRes());
            questionHWConfig.setPaintSizeThreshold(handWritingConfig.getPenSize());
            // Tool index 1 gives action type 1; any other index, such as 0 or 2, gives 0.
            questionHWConfig.setActionType(handWritingConfig.getSelectToolIndex() == 1 ? 1 : 0);//修改所有子题的手写类型
            qtSonQuestionView.setHWConfig(questionHWConfig);
        }
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // Removes the view cached for this position rather than the passed object, then drops both
        // cache entries.
        container.removeView(viewList.get(position));
        viewHolderList.remove(position);
        viewList.remove(position);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
        return o == view;
    }

    /**
     * Returns live pages' questions in ascending position order, since SparseArray keeps keys
     * sorted; destroyed pages are absent, and an empty cache gives an empty list.
     */
    public List<QTQuestion> getQuestion() {
        if(viewHolderList == null){
            return new ArrayList<>();
        }
        List<QTQuestion> list = new ArrayList<>();
        for (int i=0;i<viewHolderList.size(); i++){
            list.add(viewHolderList.get(viewHolderList.keyAt(i)).qtSonQuestionView.getQuestion());
        }
        return list;
    }

    /**
     * 依次获取 每个子题 checked选择题内容，并重新设置到子题View
     */
    public void reloadQuestions(){

        // An exception on one page is printed and toasted, and the loop moves on to the next page.
        for (int i=0; viewHolderList != null && i<viewHolderList.size(); i++){
            ViewHolder viewHolder = viewHolderList.get(viewHolderList.keyAt(i));
            try {
                QTQuestion question = viewHolder.qtSonQuestionView.getQuestion();//获取所有选择题字符串
                viewHolder.qtSonQuestionView.setQuestion(question);//以刷新的方式将选择题字符串传入QTQuestionView 保证每个选择题的选择顺序按所选的展示
                // When isNotNeedProofread returns false for the system type, the proofread image
                // is hidden after the reset.
                if (!DoQuestionUtils.isNotNeedProofread(question.getQTQuestionEntity().getQuestionContent().getQuestionSystemType())) {
                    DoQuestionUtils.hideProofreadImage(viewHolder.qtSonQuestionView);
                }
            }catch (Exception e){
                e.printStackTrace();
                ToastUtils.showLong(e.getMessage());
            }
        }

    }

    /**
     * Keeps the QTQuestionView found by id so other methods reach it without another lookup.
     */
    static class ViewHolder {
        QTQuestionView qtSonQuestionView;

        ViewHolder(View itemView) {
            qtSonQuestionView = itemView.findViewById(R.id.qt_son_question_view);
        }

    }

}
