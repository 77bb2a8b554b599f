/*
 * Shows dialogs on whatever Activity AppManager reports as current, ignoring one that is finishing
 * or destroyed. One shared instance holds the single-button settings, set through chained setters
 * and cleared by each showSingleDialog call, so nothing carries over to the next dialog even when
 * none could be shown. It also holds at most one progress dialog, which showProgress replaces when
 * the current Activity changes and hideProgress clears.
 */
package com.xh.common.dialog

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ProgressBar
import com.xh.common.base.AppManager
import com.xh.common.log.HLog

/**
 * 公共弹窗：在当前页面上显示单按钮提示框，以及加载中的进度框。
 */
class CommonDialogHelper private constructor() {

    interface IDialogButtonOnClickListener {
        fun firstButtonClick()
        fun secButtonClick()
    }

    companion object {
        private const val TAG = "CommonDialogHelper"
        private val INSTANCE = CommonDialogHelper()

        @JvmStatic
        fun getInstance(): CommonDialogHelper = INSTANCE
    }

    private var msgContent: String? = null
    private var firstButtonText: String? = null
    private var listener: IDialogButtonOnClickListener? = null
    private var progressDialog: Dialog? = null

    fun setMsgContent(msg: String?): CommonDialogHelper {
        msgContent = msg
        return this
    }

    fun setFirstButtonText(text: String?): CommonDialogHelper {
        firstButtonText = text
        return this
    }

    fun setCallBackListener(listener: IDialogButtonOnClickListener?): CommonDialogHelper {
        this.listener = listener
        return this
    }

    /**
     * 单按钮提示框，按钮为 BUTTON_POSITIVE。设置项用后清空。
     */
    fun showSingleDialog(cancelable: Boolean) {
        val activity = usableActivity()
        // The listener is captured before the fields are cleared, so the button still reaches it.
        val clickListener = listener
        val builder = activity?.let {
            AlertDialog.Builder(it)
                .setMessage(msgContent)
                .setCancelable(cancelable)
                .setPositiveButton(firstButtonText) { _, _ -> clickListener?.firstButtonClick() }
        }
        msgContent = null
        firstButtonText = null
        listener = null
        if (builder == null) {
            HLog.e(TAG, "no activity to show the dialog on")
            return
        }
        builder.show()
    }

    /**
     * 在当前页面显示加载框（已显示则不重复）
     */
    fun showProgress() {
        val activity = usableActivity() ?: return
        val shown = progressDialog
        // A progress dialog already showing on the same Activity is kept; one on another Activity
        // is closed first by hideProgress.
        if (shown != null && shown.isShowing && shown.ownerActivity == activity) {
            return
        }
        hideProgress()
        val content = FrameLayout(activity)
        content.addView(ProgressBar(activity), FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        progressDialog = Dialog(activity).apply {
            // Recording the owner lets hideProgress skip dismissing once that Activity is
            // destroyed.
            setOwnerActivity(activity)
            setContentView(content)
            setCanceledOnTouchOutside(false)
            show()
        }
    }

    fun hideProgress() {
        val dialog = progressDialog ?: return
        // The field is cleared before anything else, so a second call returns at once; dismiss is
        // skipped when the dialog is no longer showing or its Activity is destroyed.
        progressDialog = null
        val owner = dialog.ownerActivity
        if (dialog.isShowing && owner != null && !owner.isDestroyed) {
            dialog.dismiss()
        }
    }

    private fun usableActivity(): Activity? {
        val activity = AppManager.getAppManager().currentActivity()
        return if (activity == null || activity.isFinishing || activity.isDestroyed) null else activity
    }
}
