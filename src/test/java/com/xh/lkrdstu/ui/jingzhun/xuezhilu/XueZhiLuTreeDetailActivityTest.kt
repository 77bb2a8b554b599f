/*
 * Robolectric tests that drive XueZhiLuTreeDetailActivity against a local HTTP server whose routes
 * come from the JSON in DATA. They check the chapter tree, the paper list, the learn state, the
 * homework WebView and its JavaScript bridge, the report popup, the redo and practice actions, and
 * the hand-off to the study plan. setUp sets the user id and starts the server before each test,
 * and tearDown stops it and clears the provider user, so every test starts from the same state.
 * launch opens the activity with a CourseDetailBean whose values must match the query strings in
 * DATA, because the server answers only those exact paths. posts picks recorded POSTs so request
 * bodies can be checked after a click.
 */
package com.xh.lkrdstu.ui.jingzhun.xuezhilu

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.xh.common.widget.SimpleRefreshLayout
import com.xh.lkrdstu.R
import com.xh.lkrdstu.base.UserInfoBean
import com.xh.lkrdstu.bean.BookEnhancePractices
import com.xh.lkrdstu.bean.CourseDetailBean
import com.xh.lkrdstu.studyplan.MakeStudyPlanActivity
import com.xh.lkrdstu.ui.jingzhun.idleFor
import com.xh.lkrdstu.ui.jingzhun.row
import com.xh.lkrdstu.ui.jingzhun.waitFor
import com.xh.lkrdstu.ui.jingzhun.xuezhilu.XueZhiLuLibraryReqManger.BookChapterSectionTreeData
import com.xh.standin.StandInServer
import com.xuehai.provider.core.db.CPVDUserData
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class XueZhiLuTreeDetailActivityTest {
    /**
     * A new server is created for each test in setUp, so its recorded requests hold only that
     * test's traffic.
     */
    private lateinit var server: StandInServer
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // "1001" must match the userId in DATA's query strings and in the deep link that
        // treePapersLearnStateAndActions expects.
        UserInfoBean.mUserId = "1001"
        server = StandInServer.start(DATA, null)
    }

    @After
    fun tearDown() {
        server.stop()
        // Clears the user that treePapersLearnStateAndActions sets for the bridge, so its token
        // cannot be read by a later test.
        CPVDUserData.setUser(null)
    }

    private fun launch(): XueZhiLuTreeDetailActivity {
        val intent = Intent(app, XueZhiLuTreeDetailActivity::class.java)
            .putExtra("course_detail_bean", CourseDetailBean("b1", 5, 2, 3))
        return Robolectric.buildActivity(XueZhiLuTreeDetailActivity::class.java, intent).setup().get()
    }

    /**
     * Filters on both method and path, so GETs to the same path are never counted.
     */
    private fun posts(path: String) = server.requests().filter { it.method == "POST" && it.path == path }

    @Test
    fun treePapersLearnStateAndActions() {
        val a = launch()
        val tree = a.findViewById<RecyclerView>(R.id.recycleView)
        val papers = a.findViewById<RecyclerView>(R.id.recycleViewRight)
        val doOrRedo = a.findViewById<TextView>(R.id.tvEnhancePracticesDoOrRedo)
        // The lambda reads the adapter's rows again on each call, so it shows the list as it
        // stands after a chapter is collapsed or expanded.
        val names = { (tree.adapter as XueZhiLuNodeAdapter).data.map { (it as BookChapterSectionTreeData).name } }
        // Waits until the tree response has filled in the book name; assertions on the tree before
        // that point would race the request.
        waitFor("book") { a.findViewById<TextView>(R.id.tv_textbook_name).text.toString() == "数学七上" }
        // sorted by sequenceNo; chapters open
        assertEquals(listOf("第一章", "1.1", "1.2", "第二章", "2.1"), names())
        // first leaf's papers; first paper's homework page
        assertEquals(listOf("练习一", "练习二"), (papers.adapter as XueZhiLuTreeDetailActivity.RightRecyclerViewAdapter).data.map { it.paperName })
        // The learn route for node s1 marks p1 as completed, so the action button shows the redo
        // label.
        waitFor("learn state") { doOrRedo.text.toString() == "重做" }
        val web = a.findViewById<WebView>(R.id.webView)
        // The loaded URL carries an extra t= parameter after id=p1, so only the prefix is
        // compared; idleFor(250) lets posted work run before each check.
        waitFor("web url") { idleFor(250); shadowOf(web).lastLoadedUrl.orEmpty().startsWith("http://127.0.0.1:1/h5?id=p1&t=") }
        // the loading box covers the page until it has loaded
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        // Robolectric's WebView loads nothing, so onPageFinished is called directly to let the
        // client dismiss the loading dialog.
        shadowOf(web).webViewClient.onPageFinished(web, shadowOf(web).lastLoadedUrl)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        // the bridge hands the login only to pages from the homework page's origin
        CPVDUserData.setUser(CPVDUserData().apply { userId = "1001"; accessToken = "tok" })
        // The activity registers itself as the JavaScript interface named "webView".
        val bridge = shadowOf(web).getJavascriptInterface("webView") as XueZhiLuTreeDetailActivity
        shadowOf(web).webViewClient.onPageStarted(web, shadowOf(web).lastLoadedUrl, null)
        assertEquals("Bearer tok", bridge.getToken())
        // A page from another origin resets the bridge: getToken gives null and getAuthLogin an
        // empty string.
        shadowOf(web).webViewClient.onPageStarted(web, "http://example.org/page", null)
        assertNull(bridge.getToken())
        assertEquals("", bridge.getAuthLogin())
        // Both the report and review buttons are shown because the learn state marks p1 as
        // completed.
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.tvEnhancePracticesReport).visibility)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.tvReViewWork).visibility)
        // report popup lists the works
        a.findViewById<View>(R.id.tvEnhancePracticesReport).performClick()
        // The popup rows come from workInfoDTOs in the learn response, which holds one work, w1.
        val popup = shadowOf(app).latestPopupWindow.contentView as LinearLayout
        assertEquals("作业一", popup.getChildAt(0).findViewById<TextView>(R.id.tvWorkName).text.toString())
        // redo: redo request, then the homework app (not installed -> toast)
        doOrRedo.performClick()
        // The redo POST is sent first; the homework app is not installed yet, so a toast is shown
        // in its place.
        waitFor("redo") { posts("/precise/api/v1/course_library/work/redo").isNotEmpty() && ShadowToast.showedToast("请先安装云作业") }
        assertTrue(posts("/precise/api/v1/course_library/work/redo")[0].body.contains("\"planId\":\"b1_5_2_3\""))
        // an open paper: "做练习" creates the practice and opens the installed app's deep link
        papers.row(1).performClick()
        waitFor("open paper") { doOrRedo.text.toString() == "做练习" }
        assertEquals(View.GONE, a.findViewById<View>(R.id.tvReViewWork).visibility)
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.xh.acldstu"; versionCode = 942 })
        // Gives pending main-looper work time to run after the install and before the click.
        idleFor(600)
        doOrRedo.performClick()
        waitFor("deep link") { shadowOf(a).peekNextStartedActivity() != null }
        // The workId w2 comes from the enhance_practices response, and the userId comes from the
        // value set in setUp.
        assertEquals("xhyunzuoye://com.xh.acldstu/acldstu?workMode=1&userId=1001&workId=w2", shadowOf(a).nextStartedActivity.dataString)
        val body = posts("/precise/api/v1/course_library/enhance_practices")[0].body
        // The body is passed as the assertion message so that a failure prints it.
        assertTrue(body, body.contains("\"paperId\":\"p2\"") && body.contains("\"scheduleStructure\":\"SELF_STUDY\""))
        // schedule -> study plan with the practice extras
        a.findViewById<View>(R.id.btn_schedule).performClick()
        // nextStartedActivity removes each intent it returns, so the deep link read above is gone
        // and this returns the study-plan intent.
        val plan = shadowOf(a).nextStartedActivity
        assertEquals(MakeStudyPlanActivity::class.java.name, plan.component?.className)
        assertTrue(plan.getBooleanExtra("isPractice", false))
        // The course values 5, 3, "b1" and 2 and the book name from the tree response are carried
        // into the extra, with the plan type fixed.
        assertEquals(BookEnhancePractices(5, 3, "b1", 2, null, null, "数学七上", "ENHANCE_PRACTICES_PLAN", null, null),
            plan.getSerializableExtra("BookEnhancePractices"))
        val planScreen = Robolectric.buildActivity(MakeStudyPlanActivity::class.java, plan).setup().get()
        assertEquals("数学七上  3节", planScreen.findViewById<TextView>(R.id.tv_course_name).text.toString())
        // a chapter tap collapses / expands it
        tree.row(0).performClick()
        assertEquals(listOf("第一章", "第二章", "2.1"), names())
        tree.row(0).performClick()
        assertEquals(5, names().size)
    }

    @Test
    fun noNetworkRefreshJustEnds() {
        // With no active network the activity should neither load the tree at launch nor on
        // refresh.
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        val a = launch()
        val refresh = a.findViewById<SimpleRefreshLayout>(R.id.swipeRefreshLayout)
        val toasts = ShadowToast.shownToastCount()
        // pull down past the threshold
        listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 300f, MotionEvent.ACTION_UP to 600f).forEach { (action, y) ->
            refresh.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 20f, y, 0))
        }
        idleFor(100)
        assertTrue(ShadowToast.shownToastCount() > toasts)
        assertFalse(refresh.isRefreshing())
        // No tree request is recorded at all, neither from the launch nor from the pull.
        assertTrue(server.requests().none { it.path.contains("chapter_section") })
    }

    companion object {
        /**
         * Routes are keyed "METHOD path?query". The tree lists chapters and sections out of
         * sequenceNo order (c2 before c1, 1.2 before 1.1), so the order the first test expects
         * shows that the screen sorts them.
         */
        private const val DATA = """{"routes":{
"GET /precise/api/v1/book/chapter_section/tree?bookId=b1&stage=2&subject=3&textbookVersion=5&userId=1001":{"name":"数学七上","children":[
 {"id":"c2","name":"第二章","level":1,"sequenceNo":2,"children":[{"id":"s3","parentId":"c2","name":"2.1","level":2,"sequenceNo":1}]},
 {"id":"c1","name":"第一章","level":1,"sequenceNo":1,"children":[
  {"id":"s2","parentId":"c1","name":"1.2","level":2,"sequenceNo":2},
  {"id":"s1","parentId":"c1","name":"1.1","level":2,"sequenceNo":1,"paperList":[{"paperId":"p1","paperName":"练习一"},{"paperId":"p2","paperName":"练习二"}]}]}]},
"GET /resource/api/v1/source/url?sourceId=p1&type=h5_STUDENT_WORK&preview=true":{"url":"http://127.0.0.1:1/h5?id=p1"},
"GET /resource/api/v1/source/url?sourceId=p2&type=h5_STUDENT_WORK&preview=true":{"url":"http://127.0.0.1:1/h5?id=p2"},
"GET /precise/api/v1/course_library/learn?userId=1001&planId=b1_5_2_3&nodeId=s1":[{"resourceId":"p1","completed":true,"workId":"w1","workInfoDTOs":[{"workId":"w1","workName":"作业一"}]}],
"POST /precise/api/v1/course_library/work/redo":[{"resourceId":"p1","workId":"w1b","completed":false}],
"POST /precise/api/v1/course_library/enhance_practices":[{"resourceId":"p2","workId":"w2","completed":false}]}}"""
    }
}
