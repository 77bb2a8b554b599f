/*
 * Checks that a BaseVmActivity subclass already holds its ViewModel when initView runs, and that
 * the layout from getLayoutResId is set.
 */
package com.xh.common.base

import androidx.lifecycle.ViewModelProvider
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** A BaseVmActivity subclass has its ViewModel (of its own VM type) before its creation code runs. */
@RunWith(RobolectricTestRunner::class)
class BaseVmActivityTest {

    class DemoVM : BaseVM()

    class DemoVmActivity : BaseVmActivity<DemoVM>() {
        var vmInInitView: DemoVM? = null
        override fun getLayoutResId() = android.R.layout.simple_list_item_1
        override fun initView() {
            // Records the ViewModel at initView time for the assertions.
            vmInInitView = mViewModel
        }
    }

    @Test
    fun viewModelExistsBeforeInitView() {
        val activity = Robolectric.buildActivity(DemoVmActivity::class.java).setup().get()
        assertNotNull(activity.vmInInitView)
        // assertSame proves the instance is the one the activity's ViewModel store returns for
        // DemoVM.
        assertSame(ViewModelProvider(activity)[DemoVM::class.java], activity.vmInInitView)
        // text1 exists only if the simple_list_item_1 layout was inflated.
        assertNotNull(activity.findViewById<android.view.View>(android.R.id.text1))
    }
}
