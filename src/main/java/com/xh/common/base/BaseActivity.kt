/*
 * onCreate sets the content view, then assigns mPresenter, then calls initView, so initView can
 * already look up views and use mPresenter. dispatchTouchEvent stores the truncated raw screen
 * position of each ACTION_DOWN before normal dispatch, including touches a child consumes.
 */
package com.xh.common.base

import android.graphics.Point
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.app.AppCompatActivity

/**
 * Activity 基类：设置布局、创建 Presenter，再调用 initView。
 * V 为界面接口，P 为它的 Presenter。
 */
abstract class BaseActivity<V, P> : AppCompatActivity() {

    var mPresenter: P? = null

    /**
     * 最近一次按下的位置（屏幕坐标），弹窗据此定位
     */
    var mPoint: Point = Point()

    abstract fun getLayoutResId(): Int

    abstract fun initPresenter(): P

    abstract fun initView()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutResId())
        mPresenter = initPresenter()
        initView()
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (ev.action == MotionEvent.ACTION_DOWN) {
            mPoint = Point(ev.rawX.toInt(), ev.rawY.toInt())
        }
        return super.dispatchTouchEvent(ev)
    }

    fun <T : View> generateFindViewById(id: Int): T {
        return findViewById(id)
    }
}
