/*
 * Moves a view below the status bar by adding the system status bar height to its top margin.
 * Views without margin layout params are left alone.
 */
package com.xh.common.util

import android.view.View
import android.view.ViewGroup

/**
 * 状态栏工具
 */
object StatusBarUtil {

    /**
     * 给 view 的上边距加上状态栏高度，使其不被状态栏遮挡
     */
    @JvmStatic
    fun setMarginWithStatusBarView(view: View) {
        val params = view.layoutParams as? ViewGroup.MarginLayoutParams ?: return
        // This adds to the margin rather than setting it, so calling it twice on the same view
        // adds the height twice.
        params.topMargin += getStatusBarHeight(view)
        view.layoutParams = params
    }

    private fun getStatusBarHeight(view: View): Int {
        val resources = view.resources
        val id = resources.getIdentifier("status_bar_height", "dimen", "android")
        // The dimension is looked up by name in the android package; if it isn't found, 0 is
        // added.
        return if (id > 0) resources.getDimensionPixelSize(id) else 0
    }
}
