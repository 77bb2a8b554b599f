/*
 * Base activity that gives each subclass a ViewModel of its generic type, obtained through
 * ViewModelProvider so it is scoped to the activity.
 */
package com.xh.common.base

import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import com.xh.common.simple.ISimpleView
import com.xh.common.simple.SimplePresenter

abstract class BaseVmActivity<VM: BaseVM>: BaseActivity<ISimpleView, SimplePresenter>()  {

    lateinit var mViewModel: VM
    override fun initPresenter(): SimplePresenter {
        return SimplePresenter()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        //用到viewModel的话就必须在Activity的使用之前，创建好ViewModel
        mViewModel = createViewModel()
        super.onCreate(savedInstanceState)
    }

    private fun createViewModel(): VM {
        val vmClazz = getVmClazz(this) as Class<VM>
        return ViewModelProvider(this).get(vmClazz)
    }
}
