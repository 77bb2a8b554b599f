package com.xh.lkrdstu

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.xh.common.crypto.AesEncryptionStrategy
import com.xh.common.crypto.EncryptionManager
import com.xh.common.crypto.EncryptionType
import com.xh.lkrdstu.base.UserInfoBean
import com.xh.lkrdstu.videocache.download.DownloadService
import com.xh.lkrdstu.videocache.req.VideoKeyApiUrl
import com.xh.lkrdstu.videocache.req.VideoKeyReqManager
import com.xh.standin.StandInServer
import com.xh.standin.keystore.AndroidKeyStoreProvider
import com.xuehai.provider.core.db.CPVDUserData
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.nio.file.Files
import java.security.KeyStore
import java.security.MessageDigest

/**
 * The start runner (README start command), also the tests of the start and the video key: the app started as Android starts
 * it, with the stand-in server and a platform user; prints what each screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartAppRun {

    companion object {
        const val UID = "1002"
        const val DATA = """{"services": {"WEB002030": "/web"}}"""

        @BeforeClass @JvmStatic
        fun keystore() = AndroidKeyStoreProvider.install()
    }

    /**
     * Nullable because the server-down test keeps no running server.
     */
    private var server: StandInServer? = null

    @After
    fun tearDown() {
        // The URL property and the platform user are process-wide, so they are reset here or they
        // would carry over into the next test.
        server?.stop()
        System.clearProperty("xh.standin.url")
        CPVDUserData.setUser(null)
    }

    private fun platformUser() = CPVDUserData().apply {
        userId = UID; userName = "林小雨"; sex = "女"; schoolId = 7; schoolName = "城东实验中学"; className = "初二(3)班"
        // The cache-video permission code is what later turns StuFeatureConfig.hasCachePermission
        // on.
        environment = 1; accessToken = "token-$UID"; permissionCodes = listOf(StuFeatureConfig.CACHE_VIDEO_PERMISSION_CODE)
    }

    /** Resolves the MAIN/LAUNCHER intent with the PackageManager and starts that activity with it. */
    private fun launch(): Activity {
        val app = RuntimeEnvironment.getApplication()
        println("App: ${app.javaClass.name} started")
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // single() fails the run unless exactly one activity answers MAIN/LAUNCHER in this
        // package.
        val info = app.packageManager.queryIntentActivities(intent, 0).single().activityInfo
        intent.setClassName(info.packageName, info.name)
        return start(info.name, intent).also { show(it.javaClass.simpleName, it.window.decorView) }
    }

    @Suppress("UNCHECKED_CAST")
    private fun start(name: String, intent: Intent): Activity =
        Robolectric.buildActivity(Class.forName(name) as Class<Activity>, intent).setup().get()

    private fun waitFor(what: String, cond: () -> Boolean) {
        // Up to 300 rounds of 20 ms, about 6 s. The main looper is idled each round because
        // network results are posted to it.
        repeat(300) { shadowOf(Looper.getMainLooper()).idle(); if (cond()) return; Thread.sleep(20) }
        fail("timed out waiting for $what")
    }

    /** The visible TextViews under root, after a layout pass. */
    private fun textViews(root: View): List<TextView> {
        // Fixed EXACTLY specs of 1080 by 1920 give every view a size before the walk, even in a
        // window that never got a real layout.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 1920)
        val out = mutableListOf<TextView>()
        fun walk(v: View) {
            // A view that is not VISIBLE is skipped along with its whole subtree.
            if (v.visibility != View.VISIBLE) return
            if (v is TextView && v.text.isNotBlank()) out += v
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        return out
    }

    /**
     * Returns the texts as well as printing them, so tests can assert on what a screen shows.
     */
    private fun show(name: String, root: View) =
        textViews(root).map { it.text.toString() }.also { println("[$name] ${it.joinToString(" | ")}") }

    private fun aesKey() = (EncryptionManager.getStrategy(EncryptionType.AES) as AesEncryptionStrategy).currentKey

    @Test
    fun platformUserGetsServerKeyAndProfilePage() {
        val files = Files.createTempDirectory("files").toFile()
        File("src/main/res/drawable/tx_st_2.png").copyTo(File(files, "avatar.png"))
        val s = StandInServer.start(DATA, files).also { server = it }
        // Cleared first, so the assertion further down proves the start itself turned the
        // permission on.
        StuFeatureConfig.hasCachePermission = false
        // The avatar URL points at the copied image, which the server serves under /files/.
        CPVDUserData.setUser(platformUser().apply { avatar = "${s.baseUrl()}/files/avatar.png" })
        val startPage = launch()
        val service = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService.component!!.className
        println("Service started with the app: $service")
        assertEquals(DownloadService::class.java.name, service)
        // Passes only when the AES key EncryptionManager holds equals the key the server stored
        // for UID.
        waitFor("the CEK from the stand-in server") { s.cekOf(UID)?.contentEquals(aesKey()) == true }
        println("Platform user read: ${UserInfoBean.mUserId} ${UserInfoBean.userName} ${UserInfoBean.mSchoolName} " +
            "${UserInfoBean.className}, cache permission ${StuFeatureConfig.hasCachePermission}")
        assertTrue(StuFeatureConfig.hasCachePermission)
        println("Keystore stand-in holds: ${KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.aliases().toList()}")
        println("CEK: from the stand-in server (the key EncryptionManager holds equals the server's key for $UID)")

        // peek leaves the intent in place; the next line takes it off the queue to start the
        // profile page.
        waitFor("the profile page") { shadowOf(startPage).peekNextStartedActivity() != null }
        val next = shadowOf(startPage).nextStartedActivity
        println("Server saw: ${s.requests()}")
        assertTrue(s.requests().any { it.path == "/micro/services" })
        val info = RuntimeEnvironment.getApplication().packageManager.resolveActivity(next, 0)!!.activityInfo
        val profile = start(info.name, next)
        assertTrue(show(profile.javaClass.simpleName, profile.window.decorView).containsAll(listOf("林小雨", "城东实验中学", "初二(3)班")))
        val avatar = profile.findViewById<ImageView>(R.id.studentAvatar)
        // Waits until the avatar file was requested and the ImageView has a drawable.
        waitFor("the avatar from the platform user's url") { s.requests().any { it.path == "/files/avatar.png" } && avatar.drawable != null }
        println("Avatar: loaded from ${UserInfoBean.avator}")

        // Video key: a cached key is used at once; after clearCek the key is asked for again
        val posts = { s.requests().count { it.path == VideoKeyApiUrl.REGISTER_PUBLIC_KEY } }
        val before = posts()
        var cached = false
        // The key is already cached, so onSuccess runs before fetchCek returns, which the next
        // line asserts without waiting.
        VideoKeyReqManager.fetchCek(UID, onSuccess = { cached = true })
        assertTrue(cached)
        VideoKeyReqManager.clearCek(UID)
        VideoKeyReqManager.fetchCek(UID)
        waitFor("a new CEK request") { posts() == before + 1 && s.cekOf(UID)!!.contentEquals(aesKey()) }
    }

    @Test
    fun serverDownGivesFallbackKeyAndErrorDialog() {
        // Starting and stopping a server gives an address where nothing listens, so every request
        // fails to connect.
        val deadUrl = StandInServer.start(DATA, null).run { stop(); baseUrl() }
        System.setProperty("xh.standin.url", deadUrl) // the address is set, nothing answers there
        CPVDUserData.setUser(platformUser())
        launch()
        // The first 16 bytes of SHA-256 over the user id joined to a fixed text with a colon. The
        // app must hold exactly this 128-bit key when the server cannot be reached.
        val derived = MessageDigest.getInstance("SHA-256").digest("$UID:lkrd_video_2024".toByteArray()).copyOf(16)
        waitFor("the fallback key") { aesKey().contentEquals(derived) }
        println("CEK: the fallback key derived from the user id (server down)")
        waitFor("the error dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertTrue("退出应用" in show("dialog", ShadowDialog.getLatestDialog().window!!.decorView))
    }

    @Test
    fun noPlatformUserShowsLoginDialogWhoseButtonExits() {
        CPVDUserData.setUser(null)
        val startPage = launch()
        shadowOf(Looper.getMainLooper()).idle()
        // Picks the last shown dialog holding the expected text; last throws if none shows it.
        val dialog = ShadowDialog.getShownDialogs().last { d -> textViews(d.window!!.decorView).any { it.text.toString() == "请从平台登陆" } }
        show("dialog", dialog.window!!.decorView)
        // Clicking the button with this label must finish the start page, which the lines below
        // check.
        textViews(dialog.window!!.decorView).first { it.text.toString() == "确定" }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        println("After 确定: start page finishing = ${startPage.isFinishing}")
        assertTrue(startPage.isFinishing)
    }
}
