/*
 * Static user fields in UserInfoBean and the cache-permission flag are set before MyPageActivity2
 * is launched twice. The first launch, without cache permission, checks the back button's
 * placement, the hidden offline-cache button, the profile grid, the version text and that an
 * avatar drawable arrives. The second launch, with permission, checks that the offline-cache
 * button is shown and that tapping it starts DownloadVideoListActivity. The row, text and waitFor
 * helpers come from the videocache.ui test package.
 */
package com.xh.lkrdstu.ui

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.xh.lkrdstu.R
import com.xh.lkrdstu.StuFeatureConfig
import com.xh.lkrdstu.base.UserInfoBean
import com.xh.lkrdstu.videocache.ui.activity.DownloadVideoListActivity
import com.xh.lkrdstu.videocache.ui.assertBelowStatusBarInsideItsBar
import com.xh.lkrdstu.videocache.ui.row
import com.xh.lkrdstu.videocache.ui.text
import com.xh.lkrdstu.videocache.ui.waitFor
import com.xh.xhcore.common.util.XHAppUtil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MyPageActivity2Test {
    @Test
    fun profileGridVersionAvatarAndCacheButton() {
        UserInfoBean.mUserId = "7"
        UserInfoBean.avator = null
        UserInfoBean.userName = "张三"
        // A null sex should appear in the grid as 未知.
        UserInfoBean.mSex = null
        UserInfoBean.mSchoolName = "实验小学"
        UserInfoBean.className = "三(2)班"
        // The flag is changed between two freshly built activities, so each page's cache-button
        // visibility is checked on a page created under that setting.
        StuFeatureConfig.hasCachePermission = false
        var act = Robolectric.buildActivity(MyPageActivity2::class.java).setup().get()
        assertBelowStatusBarInsideItsBar(act.findViewById(R.id.btn_back))
        assertEquals(View.GONE, act.findViewById<View>(R.id.btn_offline_cache).visibility)
        val grid = act.findViewById<RecyclerView>(R.id.recycleView)
        // Rows 0 to 3 are each read as a title and content pair, then flattened into one list in
        // row order.
        assertEquals(listOf("姓名", "张三", "性别", "未知", "学校", "实验小学", "班级", "三(2)班"),
            (0..3).flatMap { listOf(grid.row(it).text(R.id.tv_title), grid.row(it).text(R.id.tv_content)) })
        // When the version name is null, the page is expected to show an empty string.
        assertEquals(XHAppUtil.getVersionName() ?: "", act.findViewById<TextView>(R.id.tv_version).text.toString())
        // No avatar url: Glide loads the default picture (tx_st_2 for an odd id) into the avatar.
        val avatar = act.findViewById<ImageView>(R.id.studentAvatar)
        // The avatar is loaded asynchronously, so the check only waits until a drawable has been
        // set.
        waitFor { avatar.drawable != null }

        StuFeatureConfig.hasCachePermission = true
        act = Robolectric.buildActivity(MyPageActivity2::class.java).setup().get()
        val cache = act.findViewById<View>(R.id.btn_offline_cache)
        assertEquals(View.VISIBLE, cache.visibility)
        cache.performClick()
        // Clicking the button records the intent rather than opening a real screen. The next
        // started activity's component shows which page was requested.
        assertEquals(DownloadVideoListActivity::class.java.name, shadowOf(act).nextStartedActivity.component?.className)
    }
}
