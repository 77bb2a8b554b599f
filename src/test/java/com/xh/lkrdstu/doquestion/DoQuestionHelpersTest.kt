/*
 * Exercises small doquestion helpers against Robolectric. FileUtils builds per-school and
 * per-student paths from UserInfoBean and reads and writes files; CompressUtil does a gzip and
 * Base64 round trip; ProgressLoadingViewHelper adds and removes a progress overlay;
 * AbstractOnApiListener passes on success bodies and turns HTTP failures into a RequestFailBean.
 * The path test needs UserInfoBean filled from CPVDUserData first, and the listener test points
 * the service URL at a path that does not exist to force a 404.
 */
package com.xh.lkrdstu.doquestion

import android.graphics.Bitmap
import android.graphics.drawable.AnimationDrawable
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.xh.lkrdstu.R
import com.xh.lkrdstu.base.UserInfoBean
import com.xh.lkrdstu.doquestion.Helper.ProgressLoadingViewHelper
import com.xh.lkrdstu.doquestion.bean.RequestFailBean
import com.xh.lkrdstu.doquestion.net.AbstractOnApiListener
import com.xh.lkrdstu.doquestion.utils.CompressUtil
import com.xh.lkrdstu.doquestion.utils.FileUtils
import com.xh.standin.StandInServer
import com.xh.xhcore.common.http.XHMicroServer
import com.xuehai.provider.core.db.CPVDUserData
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** FileUtils, CompressUtil, ProgressLoadingViewHelper, AbstractOnApiListener. */
@RunWith(RobolectricTestRunner::class)
class DoQuestionHelpersTest {
    private val app = RuntimeEnvironment.getApplication()
    private var server: StandInServer? = null

    @After
    fun tearDown() {
        server?.stop()
        CPVDUserData.setUser(null)
    }

    @Test
    fun fileUtilsPathsHoldSchoolAndStudent() {
        CPVDUserData.setUser(CPVDUserData().apply { userId = "1002"; schoolId = 7; accessToken = "t" })
        UserInfoBean.initUserInfo(app)
        val pkg = app.packageName
        // Takes the school and student ids from the cache path, which ends in
        // /xuehai/<school>/filebases/<package>/cache/<student>. The lines below check that the
        // other paths use the same ids.
        val ids = Regex("/xuehai/(\\d+)/filebases/$pkg/cache/(\\d+)$").find(FileUtils.getUserFileCachePath())!!
        val (school, student) = ids.destructured
        assertTrue(FileUtils.getBaseFilePath().endsWith("/xuehai/$school/filebases/$pkg/$student"))
        // null unless both ids are set
        assertTrue(FileUtils.getBaseDatabasePath().endsWith("/xuehai/$school/databases/$pkg/$student"))
        // The local name keeps the URL's file name without its extension and adds .le, so ab12.pdf
        // becomes ab12.le.
        assertTrue(FileUtils.getLocalPathForLecture("http://h/doc/ab12.pdf").endsWith("/xuehai/$school/filebases/$pkg/cache/lecture/ab12.le"))
        // Expects the fixed 32-character lowercase hex digest for abc.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", FileUtils.getMD5Str("abc"))
        assertEquals("b.png", FileUtils.getFileNameByUrl("http://h/a/b.png"))

        val path = FileUtils.saveString("line1\nline2", File(app.cacheDir, "s/a.json").path)
        // the file is closed once saved: no descriptor of the process still points at it
        assertTrue(File("/proc/self/fd").listFiles()!!.none { runCatching { it.canonicalPath }.getOrNull() == File(path).canonicalPath })
        assertEquals("line1\nline2", FileUtils.readString(path))
        // readString keeps the line break, while readFromFile joins the lines without one.
        assertEquals("line1line2", FileUtils.readFromFile(File(path)))
        assertTrue(FileUtils.saveBitmap("p.jpg", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)))
        val image = File(FileUtils.getLocalImageCachePath(), "p.jpg")
        assertTrue(image.length() > 0)
        assertTrue(FileUtils.deleteFile(image.path))
        // A second delete of the same file returns false, since nothing is left to delete.
        assertFalse(FileUtils.deleteFile(image.path))
    }

    @Test
    fun gzipBase64RoundTrip() {
        // Forty copies of the same JSON give text long enough for gzip to work on.
        val text = "{\"stuReply\":\"answer\"} ".repeat(40)
        val packed = CompressUtil.gzip(text)
        assertTrue(CompressUtil.isBase64(packed))
        assertEquals(text, CompressUtil.unGzip(packed))
        // An empty input packs to an empty string rather than to a gzip header.
        assertEquals("", CompressUtil.gzip(""))
        // A short string that gzip did not produce unpacks to null instead of throwing.
        assertNull(CompressUtil.unGzip("QUJD"))
        // The $ character is outside the Base64 alphabet, so the check fails.
        assertFalse(CompressUtil.isBase64("ab$="))
    }

    @Test
    fun progressOverlayShowsTextAndPercent() {
        val root = FrameLayout(app)
        val helper = ProgressLoadingViewHelper.attachToView(root)
        helper.show()
        assertTrue(helper.isShowing)
        // show adds the overlay as the root's only child, and dismiss removes it again, which the
        // end of the test checks.
        assertEquals(1, root.childCount)
        val percent = root.findViewById<TextView>(R.id.tvPercentText)
        val text = root.findViewById<TextView>(R.id.tvProgressText)
        assertTrue((root.findViewById<ImageView>(R.id.ivLoadingImage).drawable as AnimationDrawable).isRunning)

        // The percent is formatted as the string 45 into the upload template, and the type picks
        // the upload or download template.
        helper.setProgressText("uploading", 45, 11 /* PercentProgressType.PROGRESS_UPLOAD */)
        assertEquals("uploading", text.text.toString())
        assertEquals(app.getString(R.string.upload_percent_text).format("45"), percent.text.toString())
        assertEquals(View.VISIBLE, percent.visibility)
        helper.setProgressText("downloading", 60, 10 /* PercentProgressType.PROGRESS_DOWNLOAD */)
        assertEquals(app.getString(R.string.download_percent_text).format("60"), percent.text.toString())
        // A null text hides both the message and the percent.
        helper.setProgressText(null)
        assertEquals(View.GONE, percent.visibility)
        assertEquals(View.GONE, text.visibility)

        helper.dismiss()
        assertFalse(helper.isShowing)
        assertEquals(0, root.childCount)
    }

    @Test
    fun apiListenerPassesSuccessAndGathersFailure() {
        // A config of {} gives the server no services, but the service list it returns still holds
        // default.
        server = StandInServer.start("{}", null)
        var fail: RequestFailBean? = null
        var body: String? = null
        val listener = object : AbstractOnApiListener<String>() {
            override fun onSuccess(response: String?) { body = response }
            override fun onError(requestFailBean: RequestFailBean) { fail = requestFailBean }
        }
        XHMicroServer.getInstance().getMicroServiceIPList(listener)
        awaitMain("service list") { body != null }
        assertTrue(body!!.contains("default"))

        // Pointing the service URL at /gone makes the next request get 404 with the message not
        // found.
        System.setProperty("xh.standin.url", server!!.baseUrl() + "/gone")
        XHMicroServer.getInstance().getMicroServiceIPList(listener)
        awaitMain("failure") { fail != null }
        assertEquals(404, fail!!.errorCode)
        assertEquals("not found", fail!!.tipInfo)
        assertEquals("not found", fail!!.businessErrorMsg)
        // uploadInfo must include the HTTP code, here 404.
        assertTrue(fail!!.uploadInfo.contains("404"))
    }
}
