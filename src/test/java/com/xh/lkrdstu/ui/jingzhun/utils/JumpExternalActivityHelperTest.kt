/*
 * User id 1001 is set, a MakeStudyPlanActivity is opened as the host screen, and packages are
 * registered in Robolectric's package manager before JumpExternalActivityHelper's jumps are
 * called. One test walks the refusals: an empty work id, missing apps and a 云作业 too old at version
 * 941. Each must toast and start nothing. The other test installs the apps, with 云作业 at 942, and
 * checks the action, data, component, flags and extras of each started intent.
 */
package com.xh.lkrdstu.ui.jingzhun.utils

import android.content.Intent
import android.content.pm.PackageInfo
import com.xh.lkrdstu.base.UserInfoBean
import com.xh.lkrdstu.studyplan.MakeStudyPlanActivity
import com.xh.lkrdstu.ui.jingzhun.idleFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class JumpExternalActivityHelperTest {
    private lateinit var host: ShadowActivity

    @Before
    fun setUp() {
        UserInfoBean.mUserId = "1001"
        // the helper opens apps from the current screen
        host = shadowOf(Robolectric.buildActivity(MakeStudyPlanActivity::class.java).setup().get())
    }

    /**
     * This registers a package with only a name and a versionCode, which is 1 unless given. That
     * is enough for the helper's install and version checks.
     */
    private fun install(pkg: String, version: Int = 1) = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        .installPackage(PackageInfo().apply { packageName = pkg; versionCode = version })

    private fun toasted(text: String): Boolean {
        // The toast is shown through the main looper, so 10 ms are run before checking whether
        // this text was ever shown.
        idleFor(10)
        return ShadowToast.showedToast(text)
    }

    @Test
    fun notInstalledOrNoIdToasts() {
        // An empty work id is refused before the install check, while no package is installed yet.
        JumpExternalActivityHelper.jumpYZY("")
        assertTrue(toasted("作业id为空，无法跳转云作业"))
        JumpExternalActivityHelper.jumpYZY("w9")
        assertTrue(toasted("请先安装云作业"))
        // Version 941 is installed but refused with an upgrade toast, while 942 passes in the
        // other test.
        install("com.xh.acldstu", 941)
        JumpExternalActivityHelper.jumpYZY("w9")
        assertTrue(toasted("请先升级云作业"))
        JumpExternalActivityHelper.jumpXiaozhi()
        assertTrue(toasted("未安装目标应用"))
        JumpExternalActivityHelper.jumpXueyouquan()
        assertTrue(toasted("请先安装学友圈"))
        JumpExternalActivityHelper.jumpWrongApp()
        assertTrue(toasted("请先安装错题本"))
        // None of the refusals may have started an activity from the host.
        assertNull(host.nextStartedActivity)
    }

    @Test
    fun installedAppsOpenWithTheirData() {
        listOf("com.xuehai.xiaozhi", "com.xh.fellowstu", "com.xh.mistakenotebook").forEach { install(it) }
        install("com.xh.acldstu", 942)
        JumpExternalActivityHelper.jumpYZY("w9")
        val yzy = host.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, yzy.action)
        // The data URI carries the user id set in setUp and the work id passed in.
        assertEquals("xhyunzuoye://com.xh.acldstu/acldstu?workMode=1&userId=1001&workId=w9", yzy.dataString)

        JumpExternalActivityHelper.jumpXiaozhi()
        assertEquals("com.xuehai.xiaozhi/.start.ui.impl.StartActivity", host.nextStartedActivity.component!!.flattenToShortString())

        JumpExternalActivityHelper.jumpXueyouquan()
        val xyq = host.nextStartedActivity
        assertEquals("app://com.xh.fellowstu?typeFrom=xueZhiLu", xyq.dataString)
        // The flags are masked to NEW_TASK and CLEAR_TASK, so only these two are required to be
        // set and other flags may be present.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, xyq.flags and (Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))

        // Only subjectId, tagsName and homeworksId are given. The extras for the omitted arguments
        // must then be absent, as checked at the end.
        JumpExternalActivityHelper.jumpWrongApp(subjectId = 2, tagsName = "方程", homeworksId = "h1")
        val wrong = host.nextStartedActivity
        assertEquals("app://com.xh.mistakenotebook.wronglist", wrong.dataString)
        assertEquals("STUDY_ROAD_TO_WRONG_MAIN", wrong.getStringExtra("targetPage"))
        assertTrue(wrong.getBooleanExtra("ALLOW_SWITCH_TAB", false))
        assertEquals(2, wrong.getIntExtra("subjectId", 0))
        assertEquals("方程", wrong.getStringExtra("TAGS_NAME"))
        assertEquals("h1", wrong.getStringExtra("HOMEWORKS_ID"))
        assertTrue(!wrong.hasExtra("TAGS_ID") && !wrong.hasExtra("HOMEWORKS_NAME"))
    }
}
