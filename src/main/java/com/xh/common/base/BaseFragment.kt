/*
 * onCreateView fills mRootView, then assigns mPresenter, then calls getBundleData and initView, so
 * initView runs with the root view, presenter and bundle data ready. findViewById searches only
 * mRootView and throws if called before onCreateView.
 */
package com.xh.common.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

/**
 * Fragment 基类：onCreateView 中填充 mRootView，再取参数、初始化界面。
 */
abstract class BaseFragment<V, P> : Fragment() {

    lateinit var mRootView: View

    var mPresenter: P? = null

    abstract fun layoutId(): Int

    abstract fun initPresenter(): P

    abstract fun initView()

    abstract fun getBundleData()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        mRootView = inflater.inflate(layoutId(), container, false)
        mPresenter = initPresenter()
        getBundleData()
        initView()
        return mRootView
    }

    /**
     * 在 mRootView 中查找，initView 中即可使用
     */
    fun <T : View> findViewById(id: Int): T {
        return mRootView.findViewById(id)
    }
}
