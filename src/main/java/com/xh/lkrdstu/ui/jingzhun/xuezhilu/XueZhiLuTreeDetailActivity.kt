/*
 * Shows a textbook's chapter tree on the left, the papers of the chosen leaf node in a horizontal
 * list on the right, and a WebView preview of the chosen paper, with buttons to schedule, do, redo
 * or review that paper's homework. Tree data comes from getBookChapterSectionTree into
 * setNodeData, which builds the expandable node tree and picks an initial leaf, paper and level-2
 * ancestor. Node taps and paper taps update those same three fields. Each selection then calls
 * getLearnData to fetch completion state and loadWebViewUrl, which starts the page load after a
 * short delay. Page script can read a token and login JSON through the bridge only while the
 * page's origin matches the loaded homework URL.
 */
package com.xh.lkrdstu.ui.jingzhun.xuezhilu

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.entity.node.BaseNode
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.jaeger.recyclerviewdivider.RecyclerViewDivider
import com.xh.common.base.BaseActivity
import com.xh.common.base.XHApplication
import com.xh.common.dialog.CommonDialogHelper
import com.xh.common.log.HLog
import com.xh.common.simple.ISimpleView
import com.xh.common.simple.SimplePresenter
import com.xh.common.util.NetWorkCheckHelper
import com.xh.common.util.ToastUtils
import com.xh.common.util.Utils
import com.xh.common.widget.SimpleRefreshLayout
import com.xh.lkrdstu.R
import com.xh.lkrdstu.base.ResourceType
import com.xh.lkrdstu.bean.BookEnhancePractices
import com.xh.lkrdstu.bean.CourseDetailBean
import com.xh.lkrdstu.req.CourseLibraryReqManger
import com.xh.lkrdstu.req.ResourceInfoReqManager
import com.xh.lkrdstu.studesktop.weiget.onNetAndQuickCheckClick
import com.xh.lkrdstu.studyplan.MakeStudyPlanActivity
import com.xh.lkrdstu.ui.jingzhun.utils.JumpExternalActivityHelper
import com.xh.lkrdstu.ui.jingzhun.xuezhilu.XueZhiLuLibraryReqManger.BookChapterSectionTreeData
import com.xh.lkrdstu.utils.WebUtils
import com.xh.lkrdstu.weiget.ViewReportInfoPopup
import com.xh.lkrdstu.weiget.WorkGeneratedDialog
import com.xh.xhcore.common.util.XHActivityUtil
import com.xuehai.provider.core.db.CPVDUserData

/**
 * Serves as its own ISimpleView with a SimplePresenter; the requests in this class go straight
 * through the static request managers.
 */
class XueZhiLuTreeDetailActivity : BaseActivity<ISimpleView, SimplePresenter>(), ISimpleView {

    /**
     * 课程信息bean
     */
    private var mCourseDetailBean: CourseDetailBean? = null

    /**
     * Holds the book name from the tree response; its text is reused as the plan name and in the
     * course-name extra when the whole book is scheduled.
     */
    private var mTvTextbookName: AppCompatTextView? = null
    private var swipeRefreshLayout: SimpleRefreshLayout? = null
    private var mRecycleView: RecyclerView? = null// 左侧RecycleView
    private var mRightRecycleView: RecyclerView? = null// 右侧RecycleView

    /**
     * 顶部 排入计划、跟读、报告、查看作业、做/重做作业 控件
     */
    private var btnSchedule: TextView? = null// 排入计划
    /**
     * Per-paper scheduling button, separate from btnSchedule, which schedules the whole book;
     * initView makes it visible and sets its label.
     */
    private var ivLectureSchedule: TextView? = null// 排入计划
    private var tvReport: TextView? = null// 报告
    private var tvReViewWork: TextView? = null// 查看作业
    private var ivWrongApp: TextView? = null// 跟读
    private var tvDoOrRedo: TextView? = null// 做重做作业

    /**
     * rightEmpty and rightLl are toggled as a pair, and only one is visible, depending on whether
     * the current leaf has papers.
     */
    private var rightEmpty: View? = null
    private var rightLl: LinearLayout? = null
    private var mNodeAdapter: XueZhiLuNodeAdapter? = null

    /**
     * 当前选中的节点
     */
    private var mCurrentTreeItemBean: XueZhiLuLibraryReqManger.BookChapterSectionTreeData? = null

    /**
     * 当前二级目录
     */
    private var mCurrentTreeLevelTwoItemBean: XueZhiLuLibraryReqManger.BookChapterSectionTreeData? = null

    /**
     * 当前讲的Data
     */
    private var mCurrentLectureBean: XueZhiLuLibraryReqManger.PaperBean? = null
    /**
     * Paper list of the current leaf; its selectPosition has to stay in step with
     * mCurrentLectureBean.
     */
    private var mRightAdapter: RightRecyclerViewAdapter? = null

    /**
     * 生成作业对话框
     */
    private var workGeneratedDialog: WorkGeneratedDialog? = null

    override fun getLayoutResId(): Int {
        return R.layout.activity_xuezhilu_tree_detail_activity
    }

    override fun initPresenter(): SimplePresenter {
        return SimplePresenter()
    }

    /**
     * The order matters. webView must be found before initWebView, and both adapters must exist
     * before onSwipeRefresh, because the refresh callback fills them and may start a web load.
     */
    override fun initView() {
        findViewById<View>(R.id.btn_back).setOnClickListener {
            finish()
        }

        /**
         * 课程信息bean
         */
        mCourseDetailBean = intent.getParcelableExtra("course_detail_bean")
        mTvTextbookName = findViewById(R.id.tv_textbook_name)
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout)
        mRecycleView = findViewById(R.id.recycleView)// 左侧RecycleView
        mRightRecycleView = findViewById(R.id.recycleViewRight)// 右侧RecycleView
        findViewById<TextView>(R.id.ivReport).visibility = View.GONE
        rightEmpty = findViewById(R.id.rightEmpty)
        rightLl = findViewById(R.id.rightLl)
        btnSchedule = findViewById(R.id.btn_schedule)// 排入计划
        ivLectureSchedule = findViewById(R.id.ivLectureSchedule)
        ivLectureSchedule?.visibility = View.VISIBLE
        ivLectureSchedule?.text = "排入计划"
        tvReport = findViewById(R.id.tvEnhancePracticesReport)// 报告
        tvReViewWork = findViewById(R.id.tvReViewWork)// 查看作业
        ivWrongApp = findViewById(R.id.ivWrongApp)// 跟读
        ivWrongApp?.visibility = View.GONE
        tvDoOrRedo = findViewById(R.id.tvEnhancePracticesDoOrRedo)// 做重做作业
        tvDoOrRedo?.visibility = View.VISIBLE
        webView = findViewById(R.id.webView)// WebView
        initWebView()
        initContentAdapter()
        initRightAdapter()
        // Passing false skips the refresh spinner, so the first load runs without it.
        onSwipeRefresh(false)
        initListener()
    }

    private fun initListener() {
        // Schedules the whole book, with no lecture or paper ids and the book name as the plan
        // name.
        btnSchedule?.onNetAndQuickCheckClick {
            XHActivityUtil.startActivity(this, MakeStudyPlanActivity::class.java, Intent().apply {
                putExtra("isPractice", true)
                putExtra(
                    "BookEnhancePractices",
                    BookEnhancePractices(
                        mCourseDetailBean?.courseVersion!!,
                        mCourseDetailBean?.subject,
                        mCourseDetailBean?.courseNo,
                        mCourseDetailBean?.stage,
                        null,
                        null,
                        mTvTextbookName?.text.toString(),
                        "ENHANCE_PRACTICES_PLAN",
                        null,
                        null
                    )
                )
                // Counts only level-2 nodes that are direct children of top-level chapters; deeper
                // descendants are not visited. Chapters with 3 and 2 such children give "name
                // 5节".
                var lessonCount = 0
                mNodeAdapter?.data?.forEach {
                    (it as BookChapterSectionTreeData).children?.forEach { child ->
                        if (child.level == 2) {
                            lessonCount++
                        }
                    }
                }
                putExtra("extra_course_name", "${mTvTextbookName?.text}  ${lessonCount}节")
            })
        }

        // Schedules only the current paper under "SINGLE_LESSON". The level-2 node id is the
        // lecture number, and the paper id is both the paper id and the resource id.
        ivLectureSchedule?.onNetAndQuickCheckClick {
            XHActivityUtil.startActivity(this, MakeStudyPlanActivity::class.java, Intent().apply {
                putExtra("single", true)
                putExtra("isPractice", true)
                putExtra(
                    "BookEnhancePractices",
                    BookEnhancePractices(
                        mCourseDetailBean?.courseVersion!!,
                        mCourseDetailBean?.subject,
                        mCourseDetailBean?.courseNo,
                        mCourseDetailBean?.stage,
                        mCurrentTreeLevelTwoItemBean?.id,
                        mCurrentLectureBean?.paperId,
                        mCurrentLectureBean?.paperName,
                        "ENHANCE_PRACTICES_PLAN",
                        mCurrentLectureBean?.paperId,
                        "SINGLE_LESSON"
                    )
                )
                putExtra("extra_course_name", "${mCurrentLectureBean?.paperName}")
            })
        }

        // The report and review buttons are visible only after getLearnData finds the paper
        // completed.
        tvReport?.onNetAndQuickCheckClick {
            showViewReportPop(mCurrentLectureBean, it)
        }

        tvReViewWork?.onNetAndQuickCheckClick {
            showReViewWork(mCurrentLectureBean, it)
        }

        tvDoOrRedo?.onNetAndQuickCheckClick {
            doOrRedoWork()
        }
    }

    /**
     * Picks one of two server calls by the paper's cached completed flag, which getLearnData and
     * earlier callbacks set; a null flag counts as not completed.
     */
    private fun doOrRedoWork() {
        val isCompleted = mCurrentLectureBean?.completed == true
        if (isCompleted) {
            showWorkGeneratedDialog()
            // The plan id joins four course fields with underscores. courseNo B1, version 2, stage
            // S3 and subject MA give "B1_2_S3_MA", and a null field turns into the text "null".
            val planId =
                "${mCourseDetailBean?.courseNo}_${mCourseDetailBean?.courseVersion}_${mCourseDetailBean?.stage}_${mCourseDetailBean?.subject}"
            // -- 做作业重做作业
            CourseLibraryReqManger.getCourseLibraryWorkRedo(planId,
                mCurrentTreeItemBean?.id, mCurrentLectureBean?.paperId, mCurrentLectureBean?.paperId,
                {
                    // The returned resources are searched for the current paper id, so the cached
                    // workId and completed flag match the new work before the jump. With no match,
                    // the previous workId is used.
                    hideWorkGeneratedDialog()
                    it?.forEach { resource ->
                        if (resource.resourceId == mCurrentLectureBean?.paperId) {
                            mCurrentLectureBean?.workId = resource.workId
                            mCurrentLectureBean?.completed = resource.completed
                        }
                    }
                    JumpExternalActivityHelper.jumpYZY(mCurrentLectureBean?.workId)
                },
                {
                    hideWorkGeneratedDialog()
                    ToastUtils.showShort(it)
                })
        } else {
            // For a paper not yet completed, creates a self-study practice from the same fields as
            // single-lesson scheduling, but with the "SELF_STUDY" structure, and then opens the
            // returned work.
            val stuStudyEnhancePracticesData = BookEnhancePractices(
                mCourseDetailBean?.courseVersion!!,
                mCourseDetailBean?.subject,
                mCourseDetailBean?.courseNo,
                mCourseDetailBean?.stage,
                mCurrentTreeLevelTwoItemBean?.id,
                mCurrentLectureBean?.paperId,
                mCurrentLectureBean?.paperName,
                "ENHANCE_PRACTICES_PLAN",
                mCurrentLectureBean?.paperId,
                "SELF_STUDY"
            )
            CourseLibraryReqManger.createStuStudyEnhancePractices(
                stuStudyEnhancePracticesData.textBookVersion,
                stuStudyEnhancePracticesData.subject,
                stuStudyEnhancePracticesData.bookId,
                stuStudyEnhancePracticesData.stage,
                stuStudyEnhancePracticesData.lectureNo,
                stuStudyEnhancePracticesData.paperId,
                stuStudyEnhancePracticesData.planName,
                stuStudyEnhancePracticesData.planType,
                stuStudyEnhancePracticesData.resourceId,
                stuStudyEnhancePracticesData.scheduleStructure,
                null,
                null,
                {
                    // Unlike the redo branch, no loading dialog is shown here, and on failure the
                    // toast shows a fixed message instead of the server text.
                    it?.forEach { resource ->
                        if (resource.resourceId == mCurrentLectureBean?.paperId) {
                            mCurrentLectureBean?.workId = resource.workId
                            mCurrentLectureBean?.completed = resource.completed
                        }
                    }
                    JumpExternalActivityHelper.jumpYZY(mCurrentLectureBean?.workId)
                },
                {
                    ToastUtils.showShort("生成作业失败")
                })
        }
    }

    // 显示生成作业的loading
    private fun showWorkGeneratedDialog() {
        // A fresh dialog is created each time, so the field always refers to the latest one shown.
        workGeneratedDialog = WorkGeneratedDialog()
        workGeneratedDialog?.removeAndShowDialog("WorkGeneratedDialog", Bundle())
    }

    // 隐藏生成作业的loading
    private fun hideWorkGeneratedDialog() {
        // The isAdded check skips dismiss when the dialog was never attached or is already gone,
        // for example when the response arrives after it closed.
        workGeneratedDialog?.takeIf { it.isAdded }?.dismiss()
    }

    /**
     * Lists every work record of the paper in a popup anchored to v and shown at mPoint; choosing
     * a record opens that work through jumpYZY.
     */
    private fun showReViewWork(currentLectureBean: XueZhiLuLibraryReqManger.PaperBean?, v: View) {
        if (currentLectureBean?.workInfoDTOs.isNullOrEmpty()) {
            ToastUtils.showLongSafe("暂无作业")
        } else {
            ViewReportInfoPopup(this, v).apply {
                initLayout2(
                    Utils.getDimension(R.dimen.dp_168),
                    Utils.getDimension(R.dimen.dp_64) * (currentLectureBean?.workInfoDTOs?.size ?: 1),
                    R.color.color_1A000000
                ).setData(currentLectureBean?.workInfoDTOs!!.toMutableList())
                setMOnItemSelected { item, _ ->
                    JumpExternalActivityHelper.jumpYZY(item.workId)
                }
            }.setBackground(R.color.color_ffffff)
                .show(mPoint)
        }
    }

    /**
     * Builds the same popup from the same records as showReViewWork; only the toast text for the
     * empty case differs.
     */
    private fun showViewReportPop(currentLectureBean: XueZhiLuLibraryReqManger.PaperBean?, v: View) {
        if (currentLectureBean?.workInfoDTOs.isNullOrEmpty()) {
            ToastUtils.showLongSafe("暂无报告")
        } else {
            ViewReportInfoPopup(this, v).apply {
                initLayout2(
                    Utils.getDimension(R.dimen.dp_168),
                    Utils.getDimension(R.dimen.dp_64) * (currentLectureBean?.workInfoDTOs?.size ?: 1),
                    R.color.color_1A000000
                ).setData(currentLectureBean?.workInfoDTOs!!.toMutableList())
                setMOnItemSelected { item, _ ->
                    JumpExternalActivityHelper.jumpYZY(item.workId)
                }
            }.setBackground(R.color.color_ffffff)
                .show(mPoint)
        }
    }

    private var webView: WebView? = null
    /**
     * URL of the homework page being loaded. loadWebViewUrl sets it, and both the delayed runnable
     * and the origin check read it.
     */
    private var currentWebUrl: String? = ""

    /** 主框架当前页面的地址，在 onPageStarted 时记下，供 JS 线程上的桥接方法读取 */
    @Volatile
    private var pageUrl: String? = null

    /**
     * Configures the WebView for homework pages: JavaScript and DOM storage on, no HTTP cache, and
     * file and content access allowed.
     */
    @SuppressLint("SetJavaScriptEnabled", "ObsoleteSdkInt")
    private fun initWebView() {
        webView?.apply {
            // Exposes this activity to page script as the object "webView"; only its
            // @JavascriptInterface methods, getToken and getAuthLogin, can be called from script.
            addJavascriptInterface(this@XueZhiLuTreeDetailActivity, "webView")
            settings.apply {
                textZoom = 100
                javaScriptCanOpenWindowsAutomatically = true
                userAgentString
                javaScriptEnabled = true
                domStorageEnabled = true
                allowFileAccess = true
                allowContentAccess = true
                // File URLs may load, but they cannot read other file URLs or reach other origins.
                allowFileAccessFromFileURLs = false
                allowUniversalAccessFromFileURLs = false
                // No caching, together with the timestamp that loadWebViewUrl appends, makes each
                // preview fetch fresh content.
                cacheMode = WebSettings.LOAD_NO_CACHE
                // mixedContentMode exists only from API 21 onward, hence the version check.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
                }
            }
            webChromeClient = object : WebChromeClient() {

                override fun onReceivedTitle(view: WebView, title: String) {
                    super.onReceivedTitle(view, title)
                    HLog.d("webView", "${title}")
                }
            }

            webViewClient = object : WebViewClient() {
                override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                    super.onPageStarted(view, url, favicon)
                    // onPageStarted fires for top-level page loads, so pageUrl tracks the page the
                    // bridge methods check. @Volatile makes the write visible to the JavaScript
                    // bridge thread that reads it.
                    pageUrl = url
                }

                override fun onPageFinished(view: WebView, url: String) {
                    super.onPageFinished(view, url)
                    HLog.d("WebViewURL", "完成加载: $url")
                    // Closes the progress dialog opened by the delayed runnable.
                    CommonDialogHelper.getInstance().hideProgress()
                }
            }

            settings.setDisplayZoomControls(false)
        }
    }

    /**
     * WebView获取 X-token
     */
    @JavascriptInterface
    fun getToken(): String? {
        // Returns null to a page from another origin; otherwise returns the stored user's access
        // token prefixed with "Bearer ".
        if (!isPageFromHomeworkOrigin()) return null
        return "Bearer " + CPVDUserData.getUser(Utils.getContext())!!.accessToken
    }

    /**
     * WebView天一登陆提供json
     */
    @JavascriptInterface
    fun getAuthLogin(): String {
        // Returns an empty string instead of the auth JSON when the page's origin does not match.
        if (!isPageFromHomeworkOrigin()) return ""
        val authInfo = WebUtils.getAuthInfo()
        HLog.d("webView", "天一登陆")
        return authInfo
    }


    /** 登录信息只给与本页加载的作业地址同源（协议、主机、端口相同）的页面 */
    private fun isPageFromHomeworkOrigin(): Boolean {
        // If either URL is missing, the check returns false. Uri.getPort gives -1 when no port is
        // written, so a default port written out on one side but not the other counts as a
        // different origin.
        val page = Uri.parse(pageUrl ?: return false)
        val home = Uri.parse(currentWebUrl ?: return false)
        return page.scheme == home.scheme && page.host == home.host && page.port == home.port
    }

    /**
     * Blanks and tears down the view, then nulls the field so later calls made through webView?.
     * do nothing.
     */
    fun destroyWebView() {
        webView?.apply {
            clearHistory()
            loadUrl("about:blank")
            freeMemory()
            onPause()
            destroy()
        }
        webView = null
    }

    private fun initRightAdapter() {
        mRightAdapter = RightRecyclerViewAdapter()
        mRightRecycleView?.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        mRightRecycleView?.adapter = mRightAdapter
        // A paper tap makes that paper current, moves the highlight, refreshes its completion
        // state and loads its preview; the tree selection stays as it was.
        mRightAdapter?.setOnItemClickListener { adapter, view, position ->
            val item = mRightAdapter?.getItem(position)
            item?.let {
                mCurrentLectureBean = it
                mRightAdapter?.selectPosition = position
                mRightAdapter?.notifyDataSetChanged()
                getLearnData()
                loadWebViewUrl(it.paperId)
            }
        }
    }

    /**
     * Resolves the paper id to a student-work H5 URL. If the URL is blank, only a toast is shown
     * and the WebView keeps its content.
     */
    private fun loadWebViewUrl(paperId: String?) {
        ResourceInfoReqManager.getSourceUrlBySourceId(paperId, ResourceType.h5_STUDENT_WORK,
            { info ->
                HLog.d(
                    "NewCourseLibraryDetailActivity",
                    "云作业资源 资源信息info: $info， webViewurl： ${webView?.url} "
                )
                val url = info.url
                if (url.isNullOrEmpty()) {
                    ToastUtils.showLong("预览云作业url为空!")
                } else {
                    if (webView != null) {
                        HLog.d("WebViewURL", "开始加载新: $url")
                        // Clears the old page at once, so the previous paper is not shown while
                        // the new load waits.
                        webView!!.loadUrl("about:blank")
                        // Appends "&t=" and the current time in milliseconds, so repeated loads of
                        // the same paper use different URLs.
                        currentWebUrl = url + "&t=" + System.currentTimeMillis()
                        // Any pending runnable is removed before a new one is posted. With rapid
                        // taps, only the last URL loads, 200 ms after the last response.
                        XHApplication.mMainHandler.removeCallbacks(runnable)
                        XHApplication.mMainHandler.postDelayed(runnable, 200L)
                    }
                }
            },
            { _, errorMsg ->
                ToastUtils.showShort(errorMsg)
            },
            true)
    }

    /**
     * Reads currentWebUrl when it runs, not when it is posted, so it loads the latest value.
     */
    private val runnable: Runnable = Runnable {
        HLog.d("NewCourseLibraryDetailActivity", "云作业学情报告详细currentWebUrl: $currentWebUrl")
        currentWebUrl?.let {
            CommonDialogHelper.getInstance().showProgress()
            // 加载云作业学情报告详细
            webView?.loadUrl(it)
        }
    }

    /**
     * 获得讲做重做作业状态
     */
    private fun getLearnData() {
        // With no current leaf there is nothing to query, and the buttons stay as they are.
        mCurrentTreeItemBean ?: return

        val planId =
            "${mCourseDetailBean?.courseNo}_${mCourseDetailBean?.courseVersion}_${mCourseDetailBean?.stage}_${mCourseDetailBean?.subject}"
        // The request is keyed by the plan id and the id of the level-2 ancestor, not the leaf;
        // the response list is then filtered by paper id.
        CourseLibraryReqManger.getCourseLibraryLearn(
            planId,
            mCurrentTreeLevelTwoItemBean?.id,
            {
                // Stays false when the list is empty or holds no entry for the current paper. A
                // matching entry with a null completed flag makes it null, which also takes the
                // not-done branch.
                var isCompleted: Boolean? = false
                if (!it.isNullOrEmpty()) {
                    for (resource in it) {
                        if (resource.resourceId == mCurrentLectureBean?.paperId) {
                            isCompleted = resource.completed
                            mCurrentLectureBean?.completed = isCompleted
                            mCurrentLectureBean?.workInfoDTOs = resource.workInfoDTOs
                        }
                    }
                }
                // A completed paper shows "重做" with the report and review buttons; any other paper
                // shows "做练习" and hides both.
                if (isCompleted == true) {
                    tvDoOrRedo?.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.ic_do_two,
                        0,
                        0,
                        0
                    )
                    tvDoOrRedo?.text = "重做"
                    tvReport?.visibility = View.VISIBLE
                    tvReViewWork?.visibility = View.VISIBLE
                } else {
                    tvDoOrRedo?.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.ic_re_do_two,
                        0,
                        0,
                        0
                    )
                    tvDoOrRedo?.text = "做练习"
                    tvReport?.visibility = View.GONE
                    tvReViewWork?.visibility = View.GONE
                }
                tvDoOrRedo?.visibility = View.VISIBLE
            },
            {
            })
    }

    override fun onResume() {
        super.onResume()
        // Queries the state again on return, for example from the screen opened by jumpYZY, so the
        // button and the work list are current.
        if (mCurrentLectureBean != null) {
            getLearnData()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            // The pending runnable is removed first. Otherwise it could still run and show a
            // progress dialog after the WebView is gone.
            XHApplication.mMainHandler.removeCallbacks(runnable)
            destroyWebView()
        } catch (e: Exception) {
            HLog.e("tag", "onDestroy=" + e.message)
        }
    }

    private fun initContentAdapter() {
        mNodeAdapter = XueZhiLuNodeAdapter()
        mRecycleView?.layoutManager = LinearLayoutManager(this)
        mRecycleView?.adapter = mNodeAdapter
        // A level-2 node becomes the current level-2 item directly, and a childless deeper node
        // finds its level-2 item by walking up parent ids. A leaf with a new id becomes current
        // and selects its first paper, while a node with children only toggles its expansion.
        mNodeAdapter?.setOnItemClickListener { adapter, view, position ->
            val item = mNodeAdapter?.getItem(position)
            (item as BookChapterSectionTreeData).let {
                if (it.level == 2) {
                    mCurrentTreeLevelTwoItemBean = it
                } else if (it.children == null && it.level > 2) {
                    findLevelTwoParent(it)?.let { level2Parent ->
                        mCurrentTreeLevelTwoItemBean = level2Parent
                    }
                }
                // Both fields are cleared on every tap; only the leaf branch below sets them
                // again.
                mCurrentTreeItemBean = null
                mCurrentLectureBean = null
                if (it.children == null) {
                    // Compares against the adapter's own current node, so tapping that node again
                    // does not reload.
                    if (it.id != mNodeAdapter?.getCurrKnowledgeTreeData()?.id) {
                        mNodeAdapter?.updateCurrKnowledgeTreeData(it)// 更新选中的节点
                        mCurrentTreeItemBean = it
                        mRightAdapter?.setNewInstance(it.paperList)
                        if (it.paperList.isNullOrEmpty()) {
                            rightLl?.visibility = View.GONE
                            rightEmpty?.visibility = View.VISIBLE
                        } else {
                            rightLl?.visibility = View.VISIBLE
                            rightEmpty?.visibility = View.GONE
                            // The highlight and the current paper both move to index 0, so the
                            // adapter and mCurrentLectureBean agree.
                            mRightAdapter?.selectPosition = 0
                            mRightAdapter?.notifyDataSetChanged()
                            mCurrentLectureBean = it.paperList?.get(0)
                            getLearnData()
                            loadWebViewUrl(it.paperList?.get(0)?.paperId)
                        }
                    }
                } else {
                    if (it.isExpanded) {
                        mNodeAdapter?.collapse(position)
                    } else {
                        mNodeAdapter?.expand(position)
                    }
                }
            }
        }
        mRecycleView?.addItemDecoration(
            RecyclerViewDivider.Builder(this)
                .setOrientation(RecyclerView.VERTICAL)
                .setStyle(3)
                .setColorRes(R.color.color_0f01004a)
                .setMarginLeft(25f)
                .setMarginRight(23f)
                .setSize(1f).build()
        )
        // Pull-to-refresh reloads the whole tree; load-more does nothing.
        swipeRefreshLayout?.setOnRefreshLoadMoreListener(object :
            SimpleRefreshLayout.OnRefreshLoadMoreListener {
            override fun onRefresh() {
                onSwipeRefresh(false)
            }

            override fun onLoadMore() {
            }
        })
    }

    private fun onSwipeRefresh(isShowLoading: Boolean) {
        // With no network, the refresh ends at once and no request is sent.
        if (NetWorkCheckHelper.getInstance().noNetWorkCheck()) {
            swipeRefreshLayout?.finishRefresh()
            return
        }
        if (isShowLoading) {
            swipeRefreshLayout?.setRefreshing(true)
        }
        // courseVersion is passed through toString(), so a null version becomes "null".
        XueZhiLuLibraryReqManger.getBookChapterSectionTree(
            mCourseDetailBean?.courseNo,
            mCourseDetailBean?.stage,
            mCourseDetailBean?.subject,
            mCourseDetailBean?.courseVersion.toString(),
            {
                mTvTextbookName?.text = it?.name
                setNodeData(it)
                swipeRefreshLayout?.finishRefresh()
            },
            {
                // On failure, the tree is cleared and the refresh ends; the right-hand list and
                // the WebView keep what they showed.
                setEmptyView()
                ToastUtils.showShort(it)
            })
    }

    /**
     * data 嵌套数据
     */
    private fun setNodeData(bookDetailData: XueZhiLuLibraryReqManger.BookChapterSectionTreeData?) {
        // Only the book's children become top-level nodes; the book node itself is used just for
        // its name.
        val list: MutableList<BaseNode> = ArrayList()
        // Chapters are sorted by sequenceNo, and initNodeModel sorts each deeper level the same
        // way, so the display follows sequenceNo at every depth.
        bookDetailData?.children?.sortedBy { it.sequenceNo }?.forEach { chapter ->
            val courseLibraryChapterCells = chapter.children?.sortedBy { it.sequenceNo }?.toMutableList()
            initNodeModel(chapter, courseLibraryChapterCells)
            list.add(chapter)
        }
        Log.d(TAG, "setNodeData: titleNodeList=$list")
        mNodeAdapter?.setNewInstance(list)
        // The right list is reset to the papers of the adapter's current node, with the first one
        // highlighted, and the empty view is toggled to match.
        mRightAdapter?.selectPosition = 0
        mRightAdapter?.setNewInstance(mNodeAdapter?.getCurrKnowledgeTreeData()?.paperList)
        if (mNodeAdapter?.getCurrKnowledgeTreeData()?.paperList.isNullOrEmpty()) {
            rightLl?.visibility = View.GONE
            rightEmpty?.visibility = View.VISIBLE
        } else {
            rightEmpty?.visibility = View.GONE
            rightLl?.visibility = View.VISIBLE
        }

        mCurrentTreeItemBean = mNodeAdapter?.getCurrKnowledgeTreeData()
        mCurrentTreeItemBean?.let {
            if (it.level == 2) {
                mCurrentTreeLevelTwoItemBean = it
            } else if (it.level > 2) {
                findLevelTwoParent(it)?.let { level2Parent ->
                    mCurrentTreeLevelTwoItemBean = level2Parent
                }
            }
        }
        // Fallback for when the current node yields no level-2 item. Every level-2 child of every
        // chapter is assigned in turn, so the last one found remains.
        if (mCurrentTreeLevelTwoItemBean == null) {
            list.forEach {
                (it as BookChapterSectionTreeData).children?.forEach { child ->
                    if (child.level == 2) {
                        mCurrentTreeLevelTwoItemBean = child
                    }
                }
            }
        }


        // Status lookup and preview start for the first paper, and only when the list has one.
        val paperList = mNodeAdapter?.getCurrKnowledgeTreeData()?.paperList
        if (!paperList.isNullOrEmpty()) {
            mCurrentLectureBean = paperList[0]
            getLearnData()
            loadWebViewUrl(paperList[0].paperId)
        }
    }

    /**
     * 解析数据
     *
     * @param knowledgeTreeData layer 1、2、3、4
     */
    private fun initNodeModel(
        knowledgeTreeData: XueZhiLuLibraryReqManger.BookChapterSectionTreeData,
        children: MutableList<XueZhiLuLibraryReqManger.BookChapterSectionTreeData>?
    ) {
        // Recursively attaches the sorted child lists as child nodes so the node adapter can
        // expand them; a null or empty list leaves setChildNode uncalled.
        if (!children.isNullOrEmpty()) {
            children.map { it.name }.joinToString { it }
            Log.d(
                TAG,
                "initNodeModel: 父=${knowledgeTreeData.name} 儿=${children.map { it.name }.joinToString { it }}"
            )
            val childNodeList: MutableList<BaseNode> = ArrayList()
            for (child in children) {
                childNodeList.add(child)
                // Each child is recursed into before the parent's list is attached, which builds
                // the whole subtree depth-first.
                if (!child.children.isNullOrEmpty()) {
                    val courseLibraryChapterCells = child.children?.sortedBy { it.sequenceNo }?.toMutableList()
                    initNodeModel(child, courseLibraryChapterCells)
                }
            }
            knowledgeTreeData.setChildNode(childNodeList)
        }
    }

    /**
     * 查找二级目录
     */
    private fun findLevelTwoParent(target: XueZhiLuLibraryReqManger.BookChapterSectionTreeData): BookChapterSectionTreeData? {
        // The id map is rebuilt on every call, so it reflects the current adapter data, at a cost
        // that grows with the size of the tree.
        val data = mNodeAdapter?.data ?: return null
        val idMap = mutableMapOf<String?, BookChapterSectionTreeData>()
        buildNodeMap(data, idMap)

        // Walks up by parentId until a level-2 node appears. A level-4 node whose parent is a
        // level-3 node under a level-2 node returns that level-2 node after two steps, and a
        // parent id missing from the map ends the walk with null.
        var current = idMap[target.parentId]
        while (current != null) {
            if (current.level == 2) {
                return current
            }
            current = idMap[current.parentId]
        }
        return null
    }

    /**
     * 构建节点映射表
     */
    private fun buildNodeMap(nodes: List<BaseNode>, idMap: MutableMap<String?, BookChapterSectionTreeData>) {
        // Follows the data's children lists rather than the adapter's child nodes. Entries of
        // other types are skipped, and a repeated id keeps the last node visited.
        nodes.forEach { baseNode ->
            val node = baseNode as? BookChapterSectionTreeData ?: return@forEach
            idMap[node.id] = node
            node.children?.let { buildNodeMap(it, idMap) }
        }
    }

    private fun setEmptyView() {
        swipeRefreshLayout?.finishRefresh()
        // Passing null empties the tree list.
        mNodeAdapter?.setNewInstance(null)
    }

    companion object {

        private const val TAG = "XueZhiLuTreeDetailActivity"
    }

    /**
     * 右边adapter
     */
    inner class RightRecyclerViewAdapter(
        data: MutableList<XueZhiLuLibraryReqManger.PaperBean>? = null
    ) :
        BaseQuickAdapter<XueZhiLuLibraryReqManger.PaperBean, BaseViewHolder>(
            R.layout.item_xue_zhi_lu_tree_layout,
            data
        ) {
        /**
         * Index of the highlighted paper, compared with each holder's layout position. Callers
         * call notifyDataSetChanged after changing it so that every row redraws.
         */
        var selectPosition = 0

        override fun convert(holder: BaseViewHolder, item: XueZhiLuLibraryReqManger.PaperBean) {
            val tvPaperName = holder.getView<TextView>(R.id.tvPaperName)
            val viewSelected = holder.getView<View>(R.id.viewSelected)
            tvPaperName.text = item.paperName
            // The highlighted row shows the selection marker and puts the name in the selected
            // state. All other rows clear both, so recycled views do not keep an old highlight.
            if (selectPosition == holder.layoutPosition) {
                viewSelected.visibility = View.VISIBLE
                tvPaperName.isSelected = true
            } else {
                viewSelected.visibility = View.GONE
                tvPaperName.isSelected = false
            }
        }
    }
}
