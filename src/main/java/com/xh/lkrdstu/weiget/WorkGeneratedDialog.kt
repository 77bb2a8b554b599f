/*
 * Shows a fixed-size waiting dialog over the current activity that the user cannot dismiss,
 * replacing any dialog already shown under the same tag.
 */
package com.xh.lkrdstu.weiget

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.xh.common.base.AppManager
import com.xh.common.base.BaseDialogFragment
import com.xh.common.util.Utils
import com.xh.lkrdstu.R

/**
 * 作业生成中的等待框，显示在当前页面上
 */
class WorkGeneratedDialog : BaseDialogFragment() {

    override fun getRootViewLayout(): Int {
        return R.layout.dialog_work_generated
    }

    override fun getDialogWidth(): Int {
        return Utils.getDimension(R.dimen.dp_240)
    }

    override fun getDialogHeight(): Int {
        return Utils.getDimension(R.dimen.dp_120)
    }

    override fun initView() {
        isCancelable = false
    }

    /**
     * 先移除同 tag 的旧对话框，再在当前页面显示
     */
    fun removeAndShowDialog(tag: String, args: Bundle) {
        val activity = AppManager.getAppManager().currentActivity() as? FragmentActivity ?: return
        // Nothing is shown when the activity is finishing or has saved its state.
        if (activity.isFinishing || activity.supportFragmentManager.isStateSaved) return
        val fm = activity.supportFragmentManager
        fm.findFragmentByTag(tag)?.let {
            // The old fragment is removed synchronously so that showNow does not add a second
            // dialog under the same tag.
            fm.beginTransaction().remove(it).commitNowAllowingStateLoss()
        }
        arguments = args
        showNow(fm, tag)
    }
}
