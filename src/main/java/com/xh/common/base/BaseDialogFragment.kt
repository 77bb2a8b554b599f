/*
 * onCreateView inflates the layout without attaching it to the container and calls initView before
 * returning it, so initView may use mRootView, while any earlier access to the lateinit field
 * throws. onCreateDialog removes the title bar unless isNeedHeadView is overridden to return true.
 * netWorkChange is an empty hook for subclasses.
 */
package com.xh.common.base

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import androidx.fragment.app.DialogFragment

/**
 * 弹窗基类：填充 getRootViewLayout() 为 mRootView 后调用 initView，显示时按 getDialogWidth/Height 设置窗口大小。
 */
abstract class BaseDialogFragment : DialogFragment() {

    lateinit var mRootView: View

    abstract fun getRootViewLayout(): Int

    abstract fun initView()

    /** 窗口宽度（px） */
    open fun getDialogWidth(): Int = WindowManager.LayoutParams.WRAP_CONTENT

    /** 窗口高度（px） */
    open fun getDialogHeight(): Int = WindowManager.LayoutParams.WRAP_CONTENT

    /** 是否保留窗口标题栏 */
    open fun isNeedHeadView(): Boolean = false

    open fun netWorkChange(hasNetWork: Boolean, netWorkType: Int) {
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        if (!isNeedHeadView()) {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        }
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        mRootView = inflater.inflate(getRootViewLayout(), container, false)
        initView()
        return mRootView
    }

    override fun onStart() {
        super.onStart()
        // Applied in onStart, once the dialog window exists, and again on every start; values are
        // pixel sizes or LayoutParams constants such as MATCH_PARENT.
        dialog?.window?.setLayout(getDialogWidth(), getDialogHeight())
    }
}
