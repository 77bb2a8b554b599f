/*
 * Builds a two-button AlertDialog from chained setters; getInstance returns a new object on each
 * call, so settings never leak between dialogs. show only logs when AppManager has no current
 * Activity or it is finishing or destroyed. The first button calls firstButtonClick and the second
 * secButtonClick.
 */
package com.xh.common.dialog

import android.app.AlertDialog
import com.xh.common.base.AppManager
import com.xh.common.log.HLog

/**
 * 双按钮提示框，每次 getInstance 得到新的实例。第一个按钮为 BUTTON_POSITIVE，第二个为 BUTTON_NEGATIVE。
 */
class CommonNewInstanceDialogHelper private constructor() {

    interface IDialogButtonOnClickListener {
        fun firstButtonClick()
        fun secButtonClick()
    }

    companion object {
        @JvmStatic
        fun getInstance(): CommonNewInstanceDialogHelper = CommonNewInstanceDialogHelper()
    }

    private var title: String? = null
    private var firstButtonText: String? = null
    private var secButtonText: String? = null
    private var listener: IDialogButtonOnClickListener? = null

    fun setTitle(title: String?): CommonNewInstanceDialogHelper {
        this.title = title
        return this
    }

    fun setFirstButtonText(text: String?): CommonNewInstanceDialogHelper {
        firstButtonText = text
        return this
    }

    fun setSecButtonText(text: String?): CommonNewInstanceDialogHelper {
        secButtonText = text
        return this
    }

    fun setCallBackListener(listener: IDialogButtonOnClickListener?): CommonNewInstanceDialogHelper {
        this.listener = listener
        return this
    }

    fun show(cancelable: Boolean) {
        val activity = AppManager.getAppManager().currentActivity()
        if (activity == null || activity.isFinishing || activity.isDestroyed) {
            HLog.e("CommonNewInstanceDialogHelper", "no activity to show the dialog on")
            return
        }
        // The button lambdas read listener when clicked, so setCallBackListener after show still
        // takes effect; with a null listener a click only closes the dialog.
        AlertDialog.Builder(activity)
            .setTitle(title)
            .setCancelable(cancelable)
            .setPositiveButton(firstButtonText) { _, _ -> listener?.firstButtonClick() }
            .setNegativeButton(secButtonText) { _, _ -> listener?.secButtonClick() }
            .show()
    }
}
