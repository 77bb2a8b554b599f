/*
 * Shows a loading overlay inside a given parent ViewGroup. attachToView inflates the layout
 * unattached and applies the stored settings. show adds the view to the parent and starts its
 * frame animation. dismiss stops the animation, resets the look to non-full-screen and removes the
 * view. Each setter stores its value in a field and applies it to the views only if they were
 * found, so initView can replay the values. The context and parent are held weakly, so the helper
 * does not keep them alive, and mLock serializes show, dismiss and percentage updates.
 */
package com.xh.lkrdstu.doquestion.Helper;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.xh.lkrdstu.R;
import com.xh.xhcore.common.util.XHScreenUtil;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.ref.WeakReference;
import java.util.Objects;

/**
 * 进度效果view（通过find进行view的装载）
 */
public class ProgressLoadingViewHelper {
    /**
     * Int constants kept only at source level: -1 hides the percentage, while 10 and 11 choose the
     * download or upload string resource.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface PercentProgressType {
        int PROGRESS_NORMAL = -1;
        int PROGRESS_DOWNLOAD = 10;
        int PROGRESS_UPLOAD = 11;
    }

    /**
     * 是否填充全屏（为false时：圆角背景、白色文字描述）
     */
    private boolean isFillScreen = true;
    /**
     * 是否可取消
     */
    private boolean isCancelable = true;
    /**
     * 进度文字提示（为null时不显示进度文字）
     */
    private String mProgressText = null;
    /**
     * 进度百分比（为负数、即等于-1时不显示百分比）
     */
    private int mPercent = -1;
    /**
     * 百分比类型（{@link #mPercent} 除去负数时、即当 mPercent > 0 时生效）
     */
    private int mPercentType = PercentProgressType.PROGRESS_NORMAL;

    /**
     * 进度条布局的根view（实例化赋值）
     */
    private View mView = null;
    private FrameLayout flProgress = null;
    private LinearLayout llProgressContent = null;
    private ImageView ivLoadingImage = null;
    private TextView tvPercentText = null;
    private TextView tvProgressText = null;
    private AnimationDrawable mAnimDrawable = null;

    /**
     * True from a successful show until dismiss; setFillScreen is ignored while this is set.
     */
    private boolean isShowing = false;
    private final Object mLock = new Object();

    // 弱引用持有的context
    private final WeakReference<Context> mContextReference;
    private final WeakReference<ViewGroup> mRootViewReference;

    public Context getContext() {
        return mContextReference.get();
    }

    public ViewGroup getRootView() {
        return mRootViewReference.get();
    }

    /**
     * Private, so every instance comes from attachToView, which inflates the views right after
     * construction.
     */
    private ProgressLoadingViewHelper(ViewGroup root) {
        mContextReference = new WeakReference<>(root.getContext());
        mRootViewReference = new WeakReference<>(root);
    }

    /**
     * 绑定显示进度条的父容器
     *
     * @param root 父容器
     * @return 处理帮助
     */
    public static ProgressLoadingViewHelper attachToView(ViewGroup root) {
        ProgressLoadingViewHelper helper = new ProgressLoadingViewHelper(root);
        helper.initView();
        return helper;
    }

    /**
     * 显示进度条
     */
    public void show() {
        synchronized (mLock) {
            if (isShowing) return;
            // If the parent was collected or initView returned early, nothing is added and the
            // flag stays false, so a later show can retry.
            if ((null == getRootView()) || (null == mView)) {
                isShowing = false;
                return;
            }
            isShowing = true;
            getRootView().addView(mView);
            start();
        }
    }

    public void dismiss() {
        synchronized (mLock) {
            stop();
            if (isShowing) {
                // The flag is cleared before setFillScreen(false), because setFillScreen returns
                // without effect while isShowing is true.
                isShowing = false;
                setFillScreen(false);
                if ((null != getRootView()) && (null != mView)) {
                    getRootView().removeView(mView);
                }
            }
        }
    }

    /**
     * 设置是否可取消
     */
    public ProgressLoadingViewHelper setCancelable(boolean cancelable) {
        isCancelable = cancelable;
        return this;
    }

    public boolean isCancelable() {
        return isCancelable;
    }

    /**
     * 进度条是否已显示（dismiss之后进度条从容器中移除，并且isShowing也会被置为false）
     */
    public boolean isShowing() {
        return isShowing;
    }

    /**
     * 设置进度条容器是否填充全屏（显示之后置此值无效！可在 {@link #initView()}之后、 {@link #show()}之前调用）
     */
    public ProgressLoadingViewHelper setFillScreen(boolean fillScreen) {
        if (isShowing) return this;
        isFillScreen = fillScreen;

        Context context = getContext();
        // Before initView has found the views, only the flag is stored; initView later applies it.
        if ((null != mView) && (null != flProgress) && (null != llProgressContent) && (null != tvProgressText) && (null != tvPercentText) && (null != context)) {
            if (isFillScreen) {
                llProgressContent.setBackgroundColor(Color.TRANSPARENT);
                // 全屏填充时文字色不同
                tvPercentText.setTextColor(ContextCompat.getColor(context, R.color.color_999999));
                tvProgressText.setTextColor(ContextCompat.getColor(context, R.color.color_999999));
            } else {
                llProgressContent.setBackground(ContextCompat.getDrawable(context, R.drawable.shape_alpha_progress_loading_bg));
                tvPercentText.setTextColor(ContextCompat.getColor(context, R.color.white));
                tvProgressText.setTextColor(ContextCompat.getColor(context, R.color.white));
            }
        }
        return this;
    }

    /**
     * 设置进度文字内容
     */
    public ProgressLoadingViewHelper setProgressText(String progressText) {
        // Passing -1 with PROGRESS_NORMAL hides the percentage text.
        return setProgressText(progressText, -1, PercentProgressType.PROGRESS_NORMAL);
    }

    /**
     * 设置进度文字内容，以及进度百分比 等
     *
     * @param progressText 进度文字内容
     * @param percent      下载百分比（可为-1）
     * @param percentType  百分比显示类型（{@link PercentProgressType}）
     * @return this
     */
    public ProgressLoadingViewHelper setProgressText(String progressText, int percent, int percentType) {
        mProgressText = progressText;

        // 设置百分比
        setPercentText(percent, percentType);

        //  设置描述文字
        if (null != tvProgressText) {
            // A null or empty text hides the description view instead of showing an empty line.
            if (!TextUtils.isEmpty(progressText)) {
                tvProgressText.setText(progressText);
                tvProgressText.setVisibility(View.VISIBLE);
            } else {
                tvProgressText.setVisibility(View.GONE);
            }
        }
        return this;
    }

    /**
     * 设置当前是否显示上传 下载的百分比
     */
    public ProgressLoadingViewHelper setPercentText(int percent, int percentType) {
        synchronized (mLock) {
            mPercent = percent;
            mPercentType = percentType;

            // 设置百分比
            if ((null != tvPercentText) && (null != getContext())) {
                // Only 1 to 100 with a download or upload type is shown: 0, 101 or PROGRESS_NORMAL
                // hide the view. A value in range with another type number leaves percentStr null,
                // so the text and its visibility stay as they were.
                if ((percent > 0) && (percent <= 100) && (percentType != PercentProgressType.PROGRESS_NORMAL)) {
                    String percentStr = null;
                    switch (percentType) {
                        case PercentProgressType.PROGRESS_UPLOAD:
                            percentStr = getContext().getResources().getString(R.string.upload_percent_text);
                            break;
                        case PercentProgressType.PROGRESS_DOWNLOAD:
                            percentStr = getContext().getResources().getString(R.string.download_percent_text);
                            break;
                    }
                    if (!TextUtils.isEmpty(percentStr)) {
                        // The string resource is a format with one string argument; for percent 45
                        // it receives "45".
                        percentStr = String.format(percentStr, String.valueOf(percent));
                        tvPercentText.setText(percentStr);
                        tvPercentText.setVisibility(View.VISIBLE);
                    }
                } else {
                    tvPercentText.setVisibility(View.GONE);
                }
            }
        }

        return this;
    }

    /**
     * 实例化view
     */
    private void initView() {
        if ((null == getRootView()) || (null == getContext())) {
            return;
        }
        // Inflated with the parent for layout params but not attached, so the view enters the
        // hierarchy only in show.
        mView = LayoutInflater.from(getContext()).inflate(R.layout.progress_loading_view, getRootView(), false);
        flProgress = findView(mView, R.id.flProgress);
        llProgressContent = findView(mView, R.id.llProgressContent);
        ivLoadingImage = findView(mView, R.id.ivLoadingImage);
        // 文字最大宽度为屏幕宽度的60%
        int maxTvWidth = (int) ((XHScreenUtil.getScreenWidth()) * 0.6f);
        tvPercentText = findView(mView, R.id.tvPercentText);
        tvProgressText = findView(mView, R.id.tvProgressText);
        if (null != tvPercentText) {
            tvPercentText.setMaxWidth(maxTvWidth);
        }
        if (null != tvProgressText) {
            tvProgressText.setMaxWidth(maxTvWidth);
        }
        // The stored values are replayed because setters called before initView could only update
        // the fields.
        setCancelable(isCancelable); // 是否可取消
        setFillScreen(isFillScreen); // 是否全屏
        setProgressText(mProgressText, mPercent, mPercentType); // 设置文字
    }

    /**
     * 替代findViewById的方法
     */
    private static <T extends View> T findView(View parent, int id) {
        // A null parent throws NullPointerException with this message.
        Objects.requireNonNull(parent, "parent is not null!");
        // The type is not checked, so a view of another type fails where the result is assigned.
        return parent.findViewById(id);
    }

    /**
     * 开始进度条动画
     */
    private void start() {
        // The image's drawable is looked up once and cached for later starts and stops.
        if ((null == mAnimDrawable) && (null != ivLoadingImage)) {
            mAnimDrawable = (AnimationDrawable) ivLoadingImage.getDrawable();
        }
        // The isRunning check keeps a repeated start from restarting the animation from its first
        // frame.
        if ((null != mAnimDrawable) && (!mAnimDrawable.isRunning())) {
            mAnimDrawable.start();
        }
    }

    /**
     * 停止进度条动画
     */
    private void stop() {
        // Called on every dismiss, even when nothing is showing; with no cached drawable it does
        // nothing.
        if ((null != mAnimDrawable) && (mAnimDrawable.isRunning())) {
            mAnimDrawable.stop();
        }
    }
}
