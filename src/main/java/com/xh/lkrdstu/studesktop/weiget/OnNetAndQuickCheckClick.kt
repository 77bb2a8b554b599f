/*
 * Replaces a view's click listener with a guard. The network check runs first, then a 500 ms
 * repeat filter, and only then block runs with the view itself.
 */
package com.xh.lkrdstu.studesktop.weiget

import android.os.SystemClock
import android.view.View
import com.xh.common.util.NetWorkCheckHelper
import com.xh.lkrdstu.R

/**
 * 两次点击的最短间隔（毫秒）
 */
private const val QUICK_CLICK_INTERVAL = 500L

/**
 * 点击时先检查网络（无网络时提示并忽略），再忽略过快的重复点击，然后执行 block
 */
fun <T : View> T.onNetAndQuickCheckClick(block: (T) -> Unit) {
    setOnClickListener {
        // A click blocked for lack of network does not update the last-click time.
        if (NetWorkCheckHelper.getInstance().noNetWorkCheck()) {
            return@setOnClickListener
        }
        // elapsedRealtime is not affected by changes to the wall clock.
        val now = SystemClock.elapsedRealtime()
        // The time is stored in each view's own tag, so every view is filtered separately. The
        // very first click finds no tag and always passes.
        val lastClickTime = getTag(R.id.tag_last_click_time) as? Long
        // Clicks at 1000, 1300 and 1600 ms run at 1000, are dropped at 1300, and run again at
        // 1600. The time is stored only for clicks that run.
        if (lastClickTime != null && now - lastClickTime < QUICK_CLICK_INTERVAL) {
            return@setOnClickListener
        }
        setTag(R.id.tag_last_click_time, now)
        block(this)
    }
}
