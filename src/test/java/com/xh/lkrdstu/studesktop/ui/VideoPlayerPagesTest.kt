package com.xh.lkrdstu.studesktop.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.gson.Gson
import com.xh.android.exoplayer2.SimpleExoPlayer
import com.xh.common.crypto.AesEncryptionStrategy
import com.xh.common.crypto.EncryptionManager
import com.xh.common.crypto.EncryptionType
import com.xh.lkrdstu.R
import com.xh.lkrdstu.StuFeatureConfig
import com.xh.lkrdstu.bean.RecommendationBean
import com.xh.lkrdstu.studesktop.bean.MaterialInfoDTO
import com.xh.lkrdstu.studesktop.manager.ExoPlayerController
import com.xh.lkrdstu.videocache.download.DownloadManager
import com.xh.lkrdstu.videocache.download.DownloadStatus
import com.xh.standin.StandInServer
import java.io.File
import java.nio.ByteBuffer
import java.nio.file.Files
import java.security.MessageDigest
import java.time.Duration
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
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

/** The player pages through ExoPlayerController, the stand-in player and the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class VideoPlayerPagesTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val looper get() = shadowOf(Looper.getMainLooper())
    private val dao get() = DownloadManager.getInstance(app).getDao()

    /** 8 s at the stand-in player's 1 Mbit/s, with an MP4 track header of 640x360, so the player reports a picture size. */
    private val plain = Random(5).nextBytes(1_000_000).also {
        "tkhd".toByteArray().copyInto(it, 4)
        it.fill(0, 8, 104)
        ByteBuffer.wrap(it).putInt(84, 640 shl 16).putInt(88, 360 shl 16)
    }
    private lateinit var served: File
    private lateinit var server: StandInServer
    private val url get() = "${server.baseUrl()}/files/lesson.mp4"

    @Before
    fun setUp() {
        runBlocking { DownloadManager.getInstance(app).clearAllForEnvSwitch() }
        served = Files.createTempDirectory("served").toFile()
        File(served, "lesson.mp4").writeBytes(plain)
        server = StandInServer.start("{}", served)
    }

    @After
    fun tearDown() = server.stop()

    private fun waitFor(cond: () -> Boolean) {
        repeat(500) { looper.idle(); if (cond()) return; Thread.sleep(20) }
        fail("timed out")
    }

    private fun <T : Activity> launch(cls: Class<T>, intent: Intent) =
        Robolectric.buildActivity(cls, intent.setClass(app, cls)).setup()

    private fun posts(path: String) = server.requests().filter { it.method == "POST" && it.path == path }

    /** A number in a (possibly nested, escaped) JSON body; the clock may run a few ms past the steps. */
    private fun num(body: String, key: String) = Regex("$key\\\\?\":(\\d+)").find(body)!!.groupValues[1].toInt()

    private fun sha256(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b)

    private fun player(a: BaseVideoPlayerActivity) = ExoPlayerController::class.java.getDeclaredField("mPlayer")
        .run { isAccessible = true; get(a.mPlayerController) as SimpleExoPlayer }

    private fun materialIntent() = Intent().putExtra("testUrl", url).putExtra(
        "MaterialInfoDTO", Gson().fromJson(
            """{"lessonMaterialId":"L1","courseNo":"C1","resourceId":"R1","materialName":"第一课",
            "viewedPoint":"{\"duration\":8000,\"currProgress\":1500}"}""", MaterialInfoDTO::class.java
        )
    )

    @Test
    fun bannerPlaysCachedAesAndPlainFile() {
        // Encrypted as the cache stores it: the IV header, then AES-CTR counting from its first 8 bytes.
        val aes = File(app.filesDir, "lesson.aes")
        val strategy = EncryptionManager.getStrategy(EncryptionType.AES) as AesEncryptionStrategy
        val iv = strategy.generateNewIV()
        aes.writeBytes(iv + strategy.createEncryptionCipher(iv.copyOf().also { it.fill(0, 8, 16) }).doFinal(plain))

        for (path in listOf(aes.path, File(served, "lesson.mp4").path)) {
            val c = launch(StuBannerVideoPreviewActivity::class.java, Intent().putExtra("testUrl", path))
            val a = c.get()
            waitFor { a.isProgressLayoutShow() }
            assertEquals(plain.size.toLong(), player(a).loadedBytes)
            assertArrayEquals(sha256(plain), player(a).loadedSha256)
            assertEquals(8000, a.mSeekBar!!.max)

            looper.idleFor(Duration.ofSeconds(1))
            assertTrue("progress ${a.mSeekBar!!.progress}", a.mSeekBar!!.progress in 900..1100)
            val play = a.findViewById<View>(R.id.iv_play)
            assertEquals("暂停", play.contentDescription)
            looper.idleFor(Duration.ofSeconds(8))
            assertEquals("播放", play.contentDescription)
            assertEquals(8000, a.mSeekBar!!.progress)
            c.pause().stop().destroy()
        }
    }

    @Test
    fun materialPreviewResumesReportsCachesAndPlaysTheCache() {
        StuFeatureConfig.hasCachePermission = true
        val c = launch(StuVideoPreviewActivity::class.java, materialIntent())
        val a = c.get()
        waitFor { a.isProgressLayoutShow() }
        assertTrue(a.mPlayerController!!.currentPosition in 1500L..1600L)

        // After 2 s the task counts as finished; pausing reports the watched segment and the time.
        looper.idleFor(Duration.ofMillis(2100))
        a.findViewById<View>(R.id.iv_play).performClick()
        val time = "/api/v1/study/task/viewed-time"
        val progress = "/api/v1/study/task/viewed-progress"
        waitFor { posts("/api/v1/study/task/finish").isNotEmpty() && posts(progress).isNotEmpty() && posts(time).size >= 2 }
        assertTrue(posts(time).any { it.body.contains("\"viewedTime\":5000") && num(it.body, "currProgress") in 1500..1600 })
        // Prepared once, though the media has a picture size: one fixed report, one finish.
        assertEquals(1, posts(time).count { it.body.contains("\"viewedTime\":5000") })
        assertEquals(1, posts("/api/v1/study/task/finish").size)
        assertTrue(posts(progress)[0].body.let { num(it, "startTime") in 1500..1600 && num(it, "endTime") in 3600..3700 })

        // The cache drawer: storage line, then a download of the page's url to a COMPLETED row.
        val cache = a.findViewById<View>(R.id.iv_cache)
        assertEquals(View.VISIBLE, cache.visibility)
        cache.performClick()
        waitFor { a.findViewById<TextView>(R.id.tv_storage).text.contains("已使用") }
        a.findViewById<View>(R.id.cl_download_item).performClick()
        waitFor { a.findViewById<View>(R.id.iv_download_state).visibility == View.VISIBLE }
        val row = runBlocking { dao.getTaskByUrl(url) }!!
        assertEquals(DownloadStatus.COMPLETED, row.status)
        c.pause().stop().destroy()

        // Re-opened: it plays the local file, not the network...
        val again = launch(StuVideoPreviewActivity::class.java, materialIntent()).get()
        val mUrl = ExoPlayerController::class.java.getDeclaredField("mUrl").apply { isAccessible = true }
        waitFor { mUrl.get(again.mPlayerController) == Uri.fromFile(File(row.filePath)).toString() }
        // ...while the drawer still shows the completed task, and a tap only says so.
        assertEquals(url, again.getTestUrl())
        again.findViewById<View>(R.id.iv_cache).performClick()
        val state = again.findViewById<ImageView>(R.id.iv_download_state)
        waitFor { again.findViewById<TextView>(R.id.tv_title).text.toString() == "第一课" } // the drawer is open
        assertEquals(View.VISIBLE, state.visibility)
        assertEquals(R.drawable.icon_download_complete, shadowOf(state.drawable).createdFromResId)
        // The page's own report on preparing the local file goes out first: prepared, then no request for 0.5 s.
        val prepareState = ExoPlayerController::class.java.getDeclaredField("mPrepareState").apply { isAccessible = true }
        waitFor { prepareState.get(again.mPlayerController) == 2 }
        var quiet = 0
        var seen = -1
        waitFor { server.requests().size.let { quiet = if (it == seen) quiet + 1 else 0; seen = it }; quiet >= 25 }
        val sent = server.requests().size
        again.findViewById<View>(R.id.cl_download_item).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "该视频已经缓存完成~" }
        assertEquals(sent, server.requests().size)
        assertEquals(DownloadStatus.COMPLETED, runBlocking { dao.getTaskByUrl(url) }!!.status)
    }

    @Test
    fun courseLibPreviewSendsPreviewTime() {
        StuFeatureConfig.hasCachePermission = false
        val a = launch(
            StuVideoPreviewActivity::class.java, Intent().putExtra("testUrl", url).putExtra("isStuCourseLibPreviewMp4", true)
                .putExtra("RecommendationBean", RecommendationBean("REC1", "推荐视频"))
        ).get()
        waitFor { a.isProgressLayoutShow() }
        assertEquals(View.GONE, a.findViewById<View>(R.id.iv_cache).visibility)
        // Played to the end: the first fixed report and the one for the time until the end.
        looper.idleFor(Duration.ofSeconds(9))
        val previewTime = "/api/v1/study/recommendation/preview-time"
        waitFor { posts("/api/v1/study/recommendation/previewed").isNotEmpty() && posts(previewTime).size >= 2 }
        assertTrue(posts("/api/v1/study/recommendation/previewed")[0].body.contains("REC1"))
        assertEquals(1, posts(previewTime).count { it.body.contains("\"previewTime\":5000") })
        assertTrue(server.requests().none { it.path.startsWith("/api/v1/study/task/") })
    }

    @Test
    fun wrongExtrasToastAndFinish() {
        // No MaterialInfoDTO for a normal preview; no RecommendationBean for a course-library one.
        for (intent in listOf(Intent(), Intent().putExtra("isStuCourseLibPreviewMp4", true))) {
            val a = launch(StuVideoPreviewActivity::class.java, intent.putExtra("testUrl", url)).get()
            looper.idle()
            assertEquals("传递参数错误", ShadowToast.getTextOfLatestToast())
            assertTrue(a.isFinishing)
            // No media was read, so the duration is unknown: 0, not C.TIME_UNSET narrowed to 1 ms.
            assertEquals(0, a.mPlayerController!!.duration)
        }
    }
}
