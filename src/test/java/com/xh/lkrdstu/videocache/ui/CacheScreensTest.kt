/*
 * Robolectric tests for the offline-cache screens: the cached and caching lists, the downloading
 * list, and video search. Each test puts rows into the Room download table through the DAO and
 * starts the activity with Robolectric. It then polls with waitFor until the loads that run off
 * the main thread have reached the views, and checks texts, progress, visibility and started
 * intents. clean() runs before every test and resets the DownloadViewModel singleton and the
 * download manager's data, so no task leaks from one test into the next. Files written under the
 * external Movies folder play the part of finished downloads, so a test can check that deleting a
 * video removes its file from disk.
 */
package com.xh.lkrdstu.videocache.ui

import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.xh.lkrdstu.R
import com.xh.lkrdstu.studesktop.ui.StuBannerVideoPreviewActivity
import com.xh.lkrdstu.videocache.download.AppDatabase
import com.xh.lkrdstu.videocache.download.DownloadManager
import com.xh.lkrdstu.videocache.download.DownloadStatus
import com.xh.lkrdstu.videocache.download.DownloadStatus.*
import com.xh.lkrdstu.videocache.download.DownloadTask
import com.xh.lkrdstu.videocache.download.DownloadViewModel
import com.xh.lkrdstu.videocache.ui.activity.DownloadVideoListActivity
import com.xh.lkrdstu.videocache.ui.activity.DownloadingVideoActivity
import com.xh.lkrdstu.videocache.ui.activity.VideoSearchActivity
import com.xh.lkrdstu.videocache.ui.dialog.DeleteVideoConfirmDialog
import com.xh.standin.StandInServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Idles the main looper until cond holds (Room and the download engine work on their own threads). */
internal fun waitFor(cond: () -> Boolean) {
    // Tries up to 250 rounds, each idling the main looper, checking, then sleeping 20 ms, so it
    // waits roughly 5 s (250 × 20 ms) in sleeps before failing. The check comes after the idle, so
    // results posted back from Room or download threads are delivered before cond reads the views.
    repeat(250) { shadowOf(Looper.getMainLooper()).idle(); if (cond()) return; Thread.sleep(20) }
    fail("condition not met in time")
}

/** Lays the list out and returns the row view of adapter position i. */
internal fun RecyclerView.row(i: Int): View {
    // Measures and lays out at an exact 1080×1920 on every call, because a RecyclerView only binds
    // view holders during layout. Calling it again after the data changes rebinds the rows. The !!
    // throws if position i has no bound holder, for example when it falls outside the 1920 px
    // height.
    measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
    layout(0, 0, 1080, 1920)
    return findViewHolderForAdapterPosition(i)!!.itemView
}

/**
 * Throws a NullPointerException when no TextView with that id sits under this view.
 */
internal fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

/** On the laid-out screen: the view sits below the status bar and wholly inside its bar (its parent). */
internal fun assertBelowStatusBarInsideItsBar(v: View) {
    shadowOf(Looper.getMainLooper()).idle()
    // Looks up the platform dimen by name. If it is missing, getIdentifier gives 0 and
    // getDimensionPixelSize throws.
    val statusBar = v.resources.run { getDimensionPixelSize(getIdentifier("status_bar_height", "dimen", "android")) }
    val bar = v.parent as View
    // The statusBar > 0 term stops a zero height from passing trivially. v.top and v.bottom are
    // relative to the parent, so with a 63 px status bar the view must start at or below 63 and
    // end within the bar's own height.
    assertTrue("status bar $statusBar, view ${v.top}..${v.bottom}, bar ${bar.height}", statusBar > 0 && v.top >= statusBar && v.bottom <= bar.height)
}

@RunWith(RobolectricTestRunner::class)
class CacheScreensTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val dao get() = AppDatabase.getInstance(app).downloadDao()
    private lateinit var dir: File

    @Before
    fun clean() {
        // The view model is a process singleton: start each test with a fresh one on an empty cache.
        DownloadViewModel::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // Empties the task table, which the empty-cache test relies on to see no rows at all.
        runBlocking { DownloadManager.getInstance(app).clearAllForEnvSwitch() }
        dir = app.getExternalFilesDir(Environment.DIRECTORY_MOVIES)!!
    }

    /**
     * Writes 1000 zero bytes, which matches task's default total of 1000, so a completed task
     * pointing at the file is full-sized.
     */
    private fun file(name: String) = File(dir, name).apply { writeBytes(ByteArray(1000)) }

    /**
     * insertOrUpdate is also used to change an existing row: the size-unknown test inserts task d
     * a second time to update it.
     */
    private fun insert(vararg t: DownloadTask) = runBlocking { t.forEach { dao.insertOrUpdate(it) } }

    /**
     * By default the path names a file "<url>.aes" that is never written. Only the tasks built
     * with file(...) have data on disk.
     */
    private fun task(url: String, name: String, status: DownloadStatus, path: String = File(dir, "$url.aes").path,
                     total: Long = 1000, done: Long = 0, req: String = "http://127.0.0.1:9/$url") =
        DownloadTask(url = url, requestUrl = req, fileName = name, filePath = path, totalSize = total,
            downloadedSize = done, status = status, downloadTime = System.currentTimeMillis())

    /**
     * Gives null once the row for url is gone, which is how the delete test checks removal.
     */
    private fun status(url: String) = runBlocking { dao.getTaskByUrl(url)?.status }

    @Test
    fun offlineCacheListEditSelectAllDelete() {
        val a = file("a.aes")
        val b = file("b.aes")
        // Only the two COMPLETED tasks belong in the cached list. u3 and u4 are unfinished, so the
        // caching row counts 2 and shows u3 with 100 of 200 done.
        insert(task("u1", "课程A", COMPLETED, a.path, done = 1000), task("u2", "课程B", COMPLETED, b.path, done = 1000),
            task("u3", "下载中视频", DOWNLOADING, total = 200, done = 100), task("u4", "排队视频", QUEUED))
        val act = Robolectric.buildActivity(DownloadVideoListActivity::class.java).setup().get()
        val caching = act.findViewById<View>(R.id.fragment_caching_video_container)
        val list = act.findViewById<View>(R.id.fragment_cached_video_container).findViewById<RecyclerView>(R.id.recycler_view)
        val storage = act.findViewById<TextView>(R.id.tv_storage_info)
        waitFor {
            caching.findViewById<TextView?>(R.id.tv_task_count)?.text?.toString() == "2个内容" &&
                list.adapter?.itemCount == 2 && storage.text.isNotEmpty()
        }
        assertEquals("下载中视频", caching.text(R.id.tv_title))
        // 100 / 200 done gives 50.
        assertEquals(50, caching.findViewById<ProgressBar>(R.id.progress_bar).progress)
        assertTrue(caching.text(R.id.tv_info).startsWith("缓存中："))
        assertEquals(setOf("课程A", "课程B"), (0..1).map { list.row(it).text(R.id.tv_title) }.toSet())
        val m = DownloadManager.getInstance(app)
        assertTrue(storage.text.toString().startsWith("已使用：${m.formatSize(m.getUsedSize())} / 剩余："))

        caching.findViewById<View>(R.id.ll_downloading_item).performClick()
        // nextStartedActivity returns the started intents one at a time in order, so each check
        // reads the intent from the click just before it.
        assertEquals(DownloadingVideoActivity::class.java.name, shadowOf(act).nextStartedActivity.component?.className)
        val search = act.findViewById<View>(R.id.btn_search)
        search.performClick()
        assertEquals(VideoSearchActivity::class.java.name, shadowOf(act).nextStartedActivity.component?.className)

        act.findViewById<View>(R.id.btn_start_edit).performClick()
        assertEquals(View.GONE, search.visibility)
        assertEquals(View.GONE, caching.visibility)
        act.findViewById<CheckBox>(R.id.cb_select_all).apply { isPressed = true; performClick() }
        val delete = act.findViewById<View>(R.id.tv_delete)
        assertTrue(delete.isEnabled)
        delete.performClick()
        // Runs the pending fragment transaction so the dialog can be found by its tag. Without
        // this the lookup gives null and the cast throws.
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = act.supportFragmentManager.findFragmentByTag("DeleteVideoConfirmDialog") as DeleteVideoConfirmDialog
        dialog.mRootView.findViewById<View>(R.id.btn_delete).performClick()
        waitFor {
            ShadowToast.getTextOfLatestToast()?.toString() == "已删除 2 个视频" && !a.exists() && !b.exists() &&
                status("u1") == null && status("u2") == null
        }
        assertEquals(View.VISIBLE, search.visibility)
        // Select-all plus delete removes only the cached rows; the downloading and queued tasks
        // must survive.
        assertTrue(status("u3") != null && status("u4") != null)
    }

    @Test
    fun emptyCacheShowsEmptyViewAndNoCachingRow() {
        val act = Robolectric.buildActivity(DownloadVideoListActivity::class.java).setup().get()
        val cached = act.findViewById<View>(R.id.fragment_cached_video_container)
        val caching = act.findViewById<View>(R.id.fragment_caching_video_container)
        // Both lists must have answered: the empty view, and the caching row hiding itself.
        waitFor {
            cached.findViewById<View?>(R.id.empty_view)?.visibility == View.VISIBLE &&
                caching.findViewById<View?>(R.id.ll_downloading_item)?.visibility == View.GONE
        }
        // With no cached videos, the edit button stays hidden.
        assertEquals(View.GONE, act.findViewById<View>(R.id.btn_start_edit).visibility)
    }

    @Test
    fun downloadingListTexts_queuedTapPauses_pausedTapResumes() {
        val files = File(app.cacheDir, "srv").apply { mkdirs(); File(this, "v.mp4").writeBytes(ByteArray(4096) { it.toByte() }) }
        val server = StandInServer.start("{}", files)
        try {
            val base = server.baseUrl()
            // Task a is half done, 2048 of 4096, and its requestUrl points at the local server's
            // v.mp4 so that resuming it can be detected. Task d has total 0, meaning its size is
            // unknown.
            insert(task("a", "暂停视频", PAUSED, total = 4096, done = 2048, req = "$base/files/v.mp4"),
                task("b", "排队视频", QUEUED), task("c", "失败视频", FAILED), task("d", "大小未知", DOWNLOADING, total = 0, done = 100))
            val act = Robolectric.buildActivity(DownloadingVideoActivity::class.java).setup().get()
            assertEquals("正在缓存", act.findViewById<View>(R.id.title_bar).text(R.id.tv_title))
            val list = act.findViewById<View>(R.id.fragment_cached_video_container).findViewById<RecyclerView>(R.id.recycler_view)
            waitFor { list.adapter?.itemCount == 4 }
            // The rows are expected in the same order the tasks were inserted.
            assertEquals(listOf("暂停视频", "排队视频", "失败视频", "大小未知"), (0..3).map { list.row(it).text(R.id.tv_title) })
            assertTrue(list.row(0).text(R.id.tv_info).startsWith("已暂停："))
            assertEquals(50, list.row(0).findViewById<ProgressBar>(R.id.progress_bar).progress)
            assertTrue(list.row(1).text(R.id.tv_info).startsWith("排队中："))
            assertTrue(list.row(2).text(R.id.tv_info).startsWith("下载失败："))
            // Size unknown: an indeterminate bar, until the size is known.
            assertTrue(list.row(3).findViewById<ProgressBar>(R.id.progress_bar).isIndeterminate)
            // Same url, so the existing row for d is updated to 100 of 200. Its row must switch to
            // a determinate bar at 50.
            insert(task("d", "大小未知", DOWNLOADING, total = 200, done = 100))
            waitFor { list.row(3).text(R.id.tv_info).contains(" / ") }
            list.row(3).findViewById<ProgressBar>(R.id.progress_bar).run { assertTrue(!isIndeterminate && progress == 50) }

            // Tapping a queued task pauses it.
            list.row(1).performClick()
            waitFor { status("b") == PAUSED }
            // Tapping the paused task resumes it. The resume only counts as proven once the server
            // has seen a request for the task's file path.
            list.row(0).performClick()
            waitFor { status("a") != PAUSED && server.requests().any { it.path == "/files/v.mp4" } }
        } finally {
            // Runs even when an assertion fails, so the server's port is not left open for later
            // tests.
            server.stop()
        }
    }

    @Test
    fun searchFiltersAnyCaseAndPlaysTheFile() {
        val x = file("x.aes")
        insert(task("s1", "Alpha Lesson", COMPLETED, x.path, done = 1000),
            task("s2", "beta LESSON", COMPLETED, file("y.aes").path, done = 1000),
            task("s3", "Gamma", COMPLETED, file("z.aes").path, done = 1000))
        val act = Robolectric.buildActivity(VideoSearchActivity::class.java).setup().get()
        val list = act.findViewById<RecyclerView>(R.id.rv_result)
        val empty = act.findViewById<View>(R.id.tv_empty)
        val search = act.findViewById<SearchView>(R.id.searchView)
        waitFor { list.adapter?.itemCount == 3 }
        assertBelowStatusBarInsideItsBar(search)
        // "lesson" must match both "Lesson" and "LESSON", so filtering ignores case. Setting the
        // query without submitting still filters.
        search.setQuery("lesson", false)
        assertEquals(setOf("Alpha Lesson", "beta LESSON"), (0..1).map { list.row(it).text(R.id.tv_title) }.toSet())
        search.setQuery("nothing", false)
        assertEquals(0, list.adapter!!.itemCount)
        assertEquals(View.VISIBLE, empty.visibility)
        // A single match hides the empty view again, and row 0 is then "Alpha Lesson".
        search.setQuery("ALPHA", false)
        assertEquals(View.GONE, empty.visibility)
        list.row(0).performClick()
        val started = shadowOf(act).nextStartedActivity
        assertEquals(StuBannerVideoPreviewActivity::class.java.name, started.component?.className)
        // The preview is handed the local encrypted file path in the "testUrl" extra, not the
        // download URL.
        assertEquals(x.path, started.getStringExtra("testUrl"))
    }
}
