/*
 * Shows one course name from the "extra_course_name" extra, with a back button that finishes the
 * page.
 */
package com.xh.lkrdstu.studyplan

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.xh.common.base.BaseActivity
import com.xh.common.simple.ISimpleView
import com.xh.common.simple.SimplePresenter
import com.xh.lkrdstu.R

/**
 * 制定学习计划：显示所排课程的名称（extra "extra_course_name"）
 */
class MakeStudyPlanActivity : BaseActivity<ISimpleView, SimplePresenter>(), ISimpleView {

    override fun getLayoutResId(): Int {
        return R.layout.activity_make_study_plan
    }

    override fun initPresenter(): SimplePresenter {
        return SimplePresenter()
    }

    override fun initView() {
        findViewById<View>(R.id.btn_back).setOnClickListener {
            finish()
        }
        // A missing extra gives null, which the text view shows as empty.
        findViewById<AppCompatTextView>(R.id.tv_course_name).text = intent.getStringExtra("extra_course_name")
    }
}
