/*
 * Wraps a scrollable first child and turns a drag past its scroll ends into refresh or load-more
 * callbacks. The gesture is taken from the child only after the finger has moved past the touch
 * slop in a direction the child can no longer scroll. From then on the child follows at half the
 * finger distance. On release past 64 dp, a downward pull marks the layout refreshing and calls
 * onRefresh, and an upward pull calls onLoadMore. While refreshing, no new drag starts.
 */
package com.xh.common.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import kotlin.math.abs

/**
 * 简单的下拉刷新/上拉加载容器：内容到顶后下拉、到底后上拉超过阈值松手即回调，
 * 刷新状态由 setRefreshing / finishRefresh 控制
 */
class SimpleRefreshLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    interface OnRefreshLoadMoreListener {
        fun onRefresh()
        fun onLoadMore()
    }

    private var mListener: OnRefreshLoadMoreListener? = null
    private val mTouchSlop = ViewConfiguration.get(context).scaledTouchSlop
    /**
     * Release threshold in pixels. At density 2 it is 128 px, by which point the child has moved
     * 64 px because of the halving.
     */
    private val mTriggerDistance = 64 * resources.displayMetrics.density
    private var mDownY = 0f
    private var mDragging = false
    private var mRefreshing = false

    fun setOnRefreshLoadMoreListener(listener: OnRefreshLoadMoreListener) {
        mListener = listener
    }

    fun setRefreshing(refreshing: Boolean) {
        mRefreshing = refreshing
    }

    fun isRefreshing(): Boolean {
        return mRefreshing
    }

    fun finishRefresh() {
        setRefreshing(false)
        // Also clears any offset left on the child.
        contentView()?.translationY = 0f
    }

    private fun contentView(): View? {
        // Only this child is moved; any further children stay in place.
        return if (childCount > 0) getChildAt(0) else null
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        val content = contentView() ?: return false
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                mDownY = ev.y
                mDragging = false
            }

            MotionEvent.ACTION_MOVE -> checkDragStart(content, ev.y - mDownY)
        }
        // Returning true takes the rest of the gesture from the child, so later events arrive at
        // onTouchEvent.
        return mDragging
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val content = contentView() ?: return false
        // Measured from the last down point, which onInterceptTouchEvent may have recorded.
        val dy = event.y - mDownY
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                mDownY = event.y
                mDragging = false
            }

            MotionEvent.ACTION_MOVE -> {
                checkDragStart(content, dy)
                if (mDragging) content.translationY = dy / 2
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (mDragging) {
                    mDragging = false
                    content.translationY = 0f
                    // A cancel never triggers a callback. The sign of dy at release picks the
                    // callback: for example, +150 px at density 2 passes 128 and refreshes.
                    if (event.actionMasked == MotionEvent.ACTION_UP && abs(dy) >= mTriggerDistance) {
                        if (dy > 0) {
                            setRefreshing(true)
                            mListener?.onRefresh()
                        } else {
                            // Load-more does not set the refreshing flag, so later drags are still
                            // allowed.
                            mListener?.onLoadMore()
                        }
                    }
                }
            }
        }
        // Always consuming keeps the rest of the gesture coming here, even when no drag has
        // started.
        return true
    }

    /**
     * 下拉时内容已到顶、或上拉时内容已到底，且移动超过 touchSlop，才开始拖动
     */
    private fun checkDragStart(content: View, dy: Float) {
        if (!mDragging && !mRefreshing && abs(dy) > mTouchSlop) {
            mDragging = if (dy > 0) !content.canScrollVertically(-1) else !content.canScrollVertically(1)
        }
    }
}
