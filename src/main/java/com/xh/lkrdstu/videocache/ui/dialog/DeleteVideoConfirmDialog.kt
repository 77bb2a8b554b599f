/*
 * A delete-confirmation dialog. It is created through newInstance and configured with chained
 * setters that store an optional message and confirm and cancel callbacks. initView writes the
 * stored message into tv_message and wires the two buttons. Each button runs its callback, if one
 * is set, and then dismisses the dialog.
 */
package com.xh.lkrdstu.videocache.ui.dialog

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.xh.common.base.BaseDialogFragment
import com.xh.common.util.Utils
import com.xh.lkrdstu.R

class DeleteVideoConfirmDialog : BaseDialogFragment() {
    companion object {
        fun newInstance(): DeleteVideoConfirmDialog {
            return DeleteVideoConfirmDialog()
        }
        fun newInstance(message: String): DeleteVideoConfirmDialog {
            return DeleteVideoConfirmDialog().setMessage(message)
        }
    }
    private var onConfirmListener: (() -> Unit)? = null
    private var onCancelListener: (() -> Unit)? = null
    private var message: String? = null

    override fun getRootViewLayout(): Int {
        return R.layout.dialog_delete_video_confirm
    }

    override fun getDialogWidth(): Int {
        return Utils.getDimension(R.dimen.dp_400)
    }

    override fun getDialogHeight(): Int {
        return Utils.getDimension(R.dimen.dp_200)
    }

    override fun initView() {

        // With no message set, tv_message keeps whatever text the layout gives it.
        message?.let {
            mRootView.findViewById<AppCompatTextView>(R.id.tv_message).text = it
        }
        mRootView.findViewById<View>(R.id.btn_cancel).setOnClickListener {
            onCancelListener?.invoke()
            // dismissAllowingStateLoss does not throw if the fragment's state has already been
            // saved, so a late click still closes the dialog.
            dismissAllowingStateLoss()
        }
        mRootView.findViewById<View>(R.id.btn_delete).setOnClickListener {
            onConfirmListener?.invoke()
            dismissAllowingStateLoss()
        }
    }

    /**
     * Returns this so setters can chain after newInstance. The listener field is read at click
     * time, so it can be set any time before a click.
     */
    fun setOnConfirmListener(listener: () -> Unit): DeleteVideoConfirmDialog {
        this.onConfirmListener = listener
        return this
    }
    fun setOnCancelListener(listener: () -> Unit): DeleteVideoConfirmDialog {
        this.onCancelListener = listener
        return this
    }
    /**
     * message is read only in initView, so it must be set before the view is built or it will not
     * appear.
     */
    fun setMessage(message: String): DeleteVideoConfirmDialog {
        this.message = message
        return this
    }

    override fun isNeedHeadView(): Boolean {
        return false
    }

    override fun netWorkChange(hasNetWork: Boolean, netWorkType: Int) {

    }

}
