/*
 * End-to-end tests of video caching. Calls to DownloadViewModel go through DownloadManager and
 * DownloadEngine to real local HTTP servers, and results are checked in the DAO rows and the
 * encrypted files in the movies directory. Before each test clearAllForEnvSwitch empties the rows
 * and files and a file server starts over a new temp directory. After each test, tearDown waits
 * for the engine's active count to reach zero, so no download outlives its server. holdingServer
 * builds a server whose first full answer stops part-way and waits on a latch, so tests can pause,
 * time out, queue or delete at a known point.
 */
package com.xh.lkrdstu.videocache.download

import android.os.Environment
import android.os.Looper
import androidx.lifecycle.Observer
import com.xh.common.crypto.EncryptionManager
import com.xh.lkrdstu.videocache.download.DownloadStatus.COMPLETED
import com.xh.lkrdstu.videocache.download.DownloadStatus.DOWNLOADING
import com.xh.lkrdstu.videocache.download.DownloadStatus.FAILED
import com.xh.lkrdstu.videocache.download.DownloadStatus.PAUSED
import com.xh.lkrdstu.videocache.download.DownloadStatus.QUEUED
import com.sun.net.httpserver.HttpServer
import com.xh.standin.StandInServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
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

/** Downloads, pause, queue, housekeeping and the download service, from the stand-in server through the view model, manager and engine. */
@RunWith(RobolectricTestRunner::class)
class VideoCacheTest {
    /**
     * These properties are getters, so every use fetches the application, singletons and directory
     * again.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val manager get() = DownloadManager.getInstance(app)
    private val dao get() = manager.getDao()
    private val vm get() = DownloadViewModel.getInstance(app)
    private val dir get() = app.getExternalFilesDir(Environment.DIRECTORY_MOVIES)!!
    /**
     * Files written here are served under /files/ by the server started in setUp.
     */
    private lateinit var served: File
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        runBlocking { manager.clearAllForEnvSwitch() }
        served = Files.createTempDirectory("served").toFile()
        server = StandInServer.start("{}", served)
    }

    @After
    fun tearDown() {
        // A download still running would otherwise hit the server after it stops and carry into
        // the next test.
        waitFor("downloads ended") { DownloadEngine.activeDownloadCount.get() == 0 }
        server.stop()
    }

    private fun waitFor(what: String, tries: Int = 500, cond: () -> Boolean) {
        // Each try idles the main looper first so posted main-thread work runs; 500 tries with 20
        // ms sleeps give at least 10 s.
        repeat(tries) { shadowOf(Looper.getMainLooper()).idle(); if (cond()) return; Thread.sleep(20) }
        fail("timed out: $what")
    }

    /**
     * The size doubles as the random seed, so the same size always gives the same bytes.
     */
    private fun serve(name: String, size: Int) = Random(size).nextBytes(size).also { File(served, name).writeBytes(it) }
    private fun url(name: String) = "${server.baseUrl()}/files/$name"
    /**
     * Rows are looked up by the URL without its query: the clicks below add ?token=x, yet rows are
     * found by the bare URL.
     */
    private fun row(key: String) = runBlocking { dao.getTaskByUrl(key) }
    private fun rows() = runBlocking { dao.getAllTasks() }
    private fun ranges(name: String) = server.requests().filter { it.path.startsWith("/files/$name") }.map { it.headers["Range"] }

    /** The row is COMPLETED and its .aes decrypts, as a stream and after a seek, to the served bytes. */
    private fun assertCached(key: String, bytes: ByteArray) {
        val t = row(key)!!
        assertEquals(COMPLETED, t.status)
        // downloadTime is set only once the download completes.
        assertTrue(t.filePath.endsWith(".aes") && t.downloadTime > 0)
        assertEquals(bytes.size.toLong(), t.totalSize)
        assertArrayEquals(bytes, EncryptionManager.createDecryptInputStream(t.filePath).use { it.readBytes() })
        EncryptionManager.createDecryptRandomAccessFile(t.filePath).run {
            val b = ByteArray(4000)
            seek(777)
            assertEquals(4000, read(b, 0, 4000))
            close()
            assertArrayEquals(bytes.copyOfRange(777, 4777), b)
        }
    }

    @Test
    fun twoVideosDownloadEncryptedAndSecondClickOnlyToasts() {
        val a = serve("a.mp4", 300_000)
        val b = serve("b.mp4", 120_000)
        vm.handleDownloadClick(url("a.mp4") + "?token=x", "a.mp4")
        vm.handleDownloadClick(url("b.mp4"), "b.mp4")
        waitFor("both cached") { row(url("a.mp4"))?.status == COMPLETED && row(url("b.mp4"))?.status == COMPLETED }
        assertCached(url("a.mp4"), a)
        assertCached(url("b.mp4"), b)
        // The row keeps the full request URL with its token, while its key drops the query.
        assertEquals(url("a.mp4") + "?token=x", row(url("a.mp4"))!!.requestUrl)
        // The file is named from the name argument without its extension, so "a.mp4" becomes
        // a.aes.
        assertEquals(File(dir, "a.aes").path, row(url("a.mp4"))!!.filePath)
        // One request from byte 0 fetched the whole file.
        assertEquals(listOf("bytes=0-"), ranges("a.mp4"))
        // The service is started once with the app; created at a download, its reset would pause it.
        assertNull(shadowOf(app).peekNextStartedService())

        val sent = server.requests().size
        vm.handleDownloadClick(url("a.mp4") + "?token=y", "a.mp4")
        waitFor("toast") { ShadowToast.getTextOfLatestToast() == "该视频已经缓存完成~" }
        // The second click on a cached video sends no request; it only shows the toast.
        assertEquals(sent, server.requests().size)
    }

    /**
     * Serves [bytes] with Range, or with [ignoreRange] the whole file with 200; with [chunked] no Content-Length.
     * The answer to "bytes=0-" stops after [stopAt] bytes and holds the connection open until [hold], then sends the rest.
     */
    private fun holdingServer(bytes: ByteArray, stopAt: Int, hold: CountDownLatch, ranges: MutableList<String?>,
                              chunked: Boolean = false, ignoreRange: Boolean = false) =
        HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                val range = ex.requestHeaders.getFirst("Range").also { ranges += it }
                // A missing Range header counts as a request from byte 0.
                val asked = range?.substringAfter("bytes=")?.substringBefore("-")?.toInt() ?: 0
                val from = if (ignoreRange) 0 else asked
                if (!ignoreRange) ex.responseHeaders.add("Content-Range", "bytes $from-${bytes.size - 1}/${bytes.size}")
                // HttpServer treats a length of 0 as chunked encoding, so the chunked case sends
                // no Content-Length.
                ex.sendResponseHeaders(if (ignoreRange) 200 else 206, if (chunked) 0 else (bytes.size - from).toLong())
                // Write errors are swallowed, since the client may drop the connection mid-answer
                // when it pauses or deletes.
                runCatching {
                    ex.responseBody.use { out ->
                        if (asked == 0) {
                            out.write(bytes, 0, stopAt)
                            out.flush()
                            hold.await(30, TimeUnit.SECONDS)
                            out.write(bytes, stopAt, bytes.size - stopAt)
                        } else out.write(bytes, from, bytes.size - from)
                    }
                }
            }
            // A cached pool lets new requests be answered while another handler waits on the
            // latch.
            executor = Executors.newCachedThreadPool()
            start()
        }

    @Test
    fun pauseKeepsTmpAndResumeContinuesFromItsLength() {
        // A server that ignores Range answers the resume with the whole file: the download starts over.
        for ((name, ignoreRange) in listOf("big" to false, "whole" to true)) {
            // 4 MiB of data, stopping after the first 1 MiB.
            val big = Random(16).nextBytes(4 shl 20)
            val half = 1 shl 20
            val hold = CountDownLatch(1)
            val seen = mutableListOf<String?>()
            val http = holdingServer(big, half, hold, seen, ignoreRange = ignoreRange)
            try {
                val key = "http://127.0.0.1:${http.address.port}/files/$name.mp4"
                vm.handleDownloadClick("$key?token=x", "$name.mp4")
                // The answer stops mid-way, so the pause lands there.
                val tmp = File(dir, "$name.tmp")
                // The .tmp file holds the 16-byte IV header followed by the bytes received so far.
                waitFor("first part") { tmp.length() == 16L + half }
                vm.onToggleDownload(row(key)!!)
                waitFor("paused") { row(key)?.status == PAUSED && DownloadEngine.activeCalls.isEmpty() }
                assertEquals(16L + half, tmp.length())

                vm.handleDownloadClick("$key?token=x", "$name.mp4")
                waitFor("resumed and cached") { row(key)?.status == COMPLETED }
                // Both servers see the resume ask for bytes=1048576-, the length already stored;
                // the server that ignores Range answers with 200 and the whole file, and the
                // result still decrypts to the served bytes.
                assertEquals(listOf("bytes=0-", "bytes=$half-"), seen)
                // On completion the .tmp file no longer exists and the .aes file takes its place.
                assertFalse(tmp.exists())
                assertCached(key, big)
            } finally {
                hold.countDown()
                http.stop(0)
            }
        }
    }

    @Test
    fun unknownSizeDownloadPausedByTheServiceStaysPaused() {
        val bytes = Random(13).nextBytes(3 shl 20)
        val hold = CountDownLatch(1)
        // Chunked means no Content-Length, so the row's totalSize stays 0.
        val http = holdingServer(bytes, (1 shl 20) + 1000, hold, mutableListOf(), chunked = true)
        try {
            val key = "http://127.0.0.1:${http.address.port}/files/open.mp4"
            vm.handleDownloadClick(key, "open.mp4")
            val tmp = File(dir, "open.tmp")
            waitFor("first part") { tmp.length() == 16L + (1 shl 20) + 1000 }
            assertEquals(0L, row(key)!!.totalSize)
            // A (re)created service pauses what it finds DOWNLOADING; the loop sees it as the rest arrives.
            Robolectric.buildService(DownloadService::class.java).create()
            waitFor("paused by the service") { row(key)?.status == PAUSED }
            hold.countDown()
            waitFor("loop left") { DownloadEngine.activeCalls.isEmpty() }
            // Once the rest of the data arrives, the download loop stops without completing and
            // the row stays paused.
            assertEquals(PAUSED, row(key)!!.status)
            assertTrue(tmp.exists())
            assertFalse(File(dir, "open.aes").exists())
        } finally {
            hold.countDown()
            http.stop(0)
        }
    }

    @Test
    fun stalledDownloadFailsOnReadTimeout() {
        val hold = CountDownLatch(1)
        // The answer stops after 64 KiB and waits on a latch that is only released in finally.
        val http = holdingServer(Random(6).nextBytes(1 shl 20), 1 shl 16, hold, mutableListOf())
        try {
            val key = "http://127.0.0.1:${http.address.port}/files/slow.mp4"
            vm.handleDownloadClick(key, "slow.mp4")
            // The answer stalls past the client's 10 s read timeout.
            waitFor("failed on timeout", tries = 1000) { row(key)?.status == FAILED }
        } finally {
            hold.countDown()
            http.stop(0)
        }
    }

    @Test
    fun twoRunWhileTheThirdQueuesThenStarts() {
        val bytes = (1..3).map { serve("q$it.mp4", 100_000 + it) }
        // With the engine's permits held the first two stay DOWNLOADING, so the third must queue.
        assertTrue(DownloadEngine.downloadSemaphore.tryAcquire(3, 5, TimeUnit.SECONDS))
        try {
            for (i in 1..2) {
                vm.handleDownloadClick(url("q$i.mp4"), "q$i.mp4")
                waitFor("q$i downloading") { row(url("q$i.mp4"))?.status == DOWNLOADING }
            }
            vm.handleDownloadClick(url("q3.mp4"), "q3.mp4")
            waitFor("q3 stored") { row(url("q3.mp4")) != null }
            // Gives the engine time to start q3 if it would; the empty Range list shows that no
            // request for q3 was ever sent.
            Thread.sleep(200)
            assertEquals(QUEUED, row(url("q3.mp4"))!!.status)
            assertTrue(ranges("q3.mp4").isEmpty())
        } finally {
            DownloadEngine.downloadSemaphore.release(3)
        }
        waitFor("all cached") { (1..3).all { row(url("q$it.mp4"))?.status == COMPLETED } }
        (1..3).forEach { assertCached(url("q$it.mp4"), bytes[it - 1]) }
    }

    @Test
    fun deletingARunningDownloadStartsTheQueuedOne() {
        val hold = CountDownLatch(1)
        val seen = mutableListOf<String?>()
        val http = holdingServer(Random(3).nextBytes(1 shl 20), 1 shl 16, hold, seen)
        try {
            val key = { n: Int -> "http://127.0.0.1:${http.address.port}/files/d$n.mp4" }
            for (n in 1..2) {
                vm.handleDownloadClick(key(n), "d$n")
                // seen.size == n makes sure each download's request has reached the server before
                // the next click.
                waitFor("d$n running") { row(key(n))?.status == DOWNLOADING && seen.size == n }
            }
            vm.handleDownloadClick(key(3), "d3")
            waitFor("d3 stored") { row(key(3)) != null }
            Thread.sleep(200)
            assertEquals(QUEUED, row(key(3))!!.status)
            // Deleted as the downloading screen deletes: d3 takes the freed slot while d1 still runs.
            vm.onBatchCancel(setOf(row(key(2))!!))
            // d2's row is gone, and d3 is DOWNLOADING with its request recorded as the third.
            waitFor("d3 started") { row(key(2)) == null && row(key(3))?.status == DOWNLOADING && seen.size == 3 }
            assertTrue("d1 still running", DownloadEngine.activeCalls.containsKey(key(1)))
        } finally {
            hold.countDown()
            http.stop(0)
        }
    }

    @Test
    fun failedDownloadStartsAgainOnNextClick() {
        vm.handleDownloadClick(url("late.mp4"), "late.mp4")
        // Nothing is served yet, so the request gets a 404 and the row fails.
        waitFor("404 fails") { row(url("late.mp4"))?.status == FAILED }
        val bytes = serve("late.mp4", 50_000)
        vm.handleDownloadClick(url("late.mp4"), "late.mp4")
        waitFor("retried") { row(url("late.mp4"))?.status == COMPLETED }
        assertCached(url("late.mp4"), bytes)
        // The 404 answer was closed too: no connection is left in use.
        val pool = DownloadEngine.getSharedClient().connectionPool
        // Equal counts mean every pooled connection is idle.
        assertEquals(pool.connectionCount(), pool.idleConnectionCount())
    }

    @Test
    fun housekeepingExpiresScansReportsStorageAndClearsOnEnvSwitch() {
        // old is 8 days old and kept is 6 days old, so the expiry age lies between those two.
        val day = 24 * 3600_000L
        val old = File(dir, "old.aes").apply { writeBytes(ByteArray(100)) }
        val kept = File(dir, "kept.aes").apply { writeBytes(ByteArray(100)) }
        // A cached file with no row, which the scan adds as a completed task.
        val stray = File(dir, "stray.aes").apply { writeBytes(ByteArray(64)) }
        runBlocking {
            dao.insertOrUpdate(DownloadTask("old", "old", "old", old.path, status = COMPLETED, downloadTime = System.currentTimeMillis() - 8 * day))
            dao.insertOrUpdate(DownloadTask("kept", "kept", "kept", kept.path, status = COMPLETED, downloadTime = System.currentTimeMillis() - 6 * day))
        }
        val lines = mutableListOf<String>()
        val observer = Observer<String> { lines += it }
        vm.storageInfo.observeForever(observer)
        // observeForever at once delivers any value already held, so that line is dropped before
        // the update.
        lines.clear()
        vm.updateStorageInfo()
        waitFor("storage line") { lines.isNotEmpty() }
        vm.storageInfo.removeObserver(observer)

        assertFalse(old.exists())
        assertNull(row("old"))
        assertNotNull(row("kept"))
        val scanned = rows().single { it.filePath == stray.path }
        assertEquals(COMPLETED, scanned.status)
        assertEquals("stray", scanned.fileName)
        assertTrue(scanned.isEncrypted)
        // The storage line is "used|free".
        val (used, free) = lines.last().split("|")
        // Used space is kept (100 bytes) plus stray (64 bytes), which is 164; old has already been
        // deleted.
        assertEquals(manager.formatSize(164), used)
        assertTrue(free, free.matches(Regex("[\\d.,]+ [KMGT]?B")))

        runBlocking { manager.clearAllForEnvSwitch() }
        assertTrue(rows().isEmpty())
        // Clearing for the env switch removes both the rows and every file in the directory.
        assertEquals(0, dir.listFiles()!!.size)
    }

    @Test
    fun serviceRemovesOrphanTmpAndPausesInterruptedDownloads() {
        // live.tmp matches the DOWNLOADING row's path ending in "live", while orphan.tmp has no
        // row.
        val live = File(dir, "live.tmp").apply { writeBytes(ByteArray(40)) }
        val orphan = File(dir, "orphan.tmp").apply { writeBytes(ByteArray(40)) }
        runBlocking { dao.insertOrUpdate(DownloadTask("live", "live?t=1", "live", File(dir, "live").path, status = DOWNLOADING)) }
        val service = Robolectric.buildService(DownloadService::class.java).create().startCommand(0, 1).get()
        // On start the service deletes the .tmp file with no row and pauses the interrupted
        // download, but keeps live.tmp for resuming.
        waitFor("cleanup") { !orphan.exists() && row("live")?.status == PAUSED }
        assertTrue(live.exists())
        assertNotNull(shadowOf(service).lastForegroundNotification)
    }
}
