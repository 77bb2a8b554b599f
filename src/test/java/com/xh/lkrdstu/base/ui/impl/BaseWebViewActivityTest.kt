/*
 * Builds a minimal BaseWebViewActivity and checks what the base class sets up. It loads the URL
 * the service list gives for WEB002030, exposes a JavaScript bridge with the user's token, id, API
 * base URL and app version, serves page images through its WebViewClient, and opens the camera for
 * a file chooser. The order matters: the service list must be fetched and UserInfoBean filled
 * before the activity is built, because the page URL and bridge values are read from them.
 */
package com.xh.lkrdstu.base.ui.impl

import android.Manifest
import android.app.Activity
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.xh.common.constants.CommonConstant
import com.xh.lkrdstu.R
import com.xh.lkrdstu.base.UserInfoBean
import com.xh.lkrdstu.doquestion.awaitMain
import com.xh.standin.StandInServer
import com.xh.xhcore.common.http.XHMicroServer
import com.xh.xhcore.common.http.XHRequestCallBack
import com.xuehai.provider.core.db.CPVDUserData
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** A web page screen built on BaseWebViewActivity. */
@RunWith(RobolectricTestRunner::class)
class BaseWebViewActivityTest {

    /**
     * The smallest concrete subclass. Its click handler does nothing, so only base-class behaviour
     * is tested.
     */
    class HomeworkWebActivity : BaseWebViewActivity() {
        override fun baseOnClick(view: View) {}
    }

    private val app = RuntimeEnvironment.getApplication()
    private var server: StandInServer? = null

    @After
    fun tearDown() {
        server?.stop()
        CPVDUserData.setUser(null)
    }

    @Suppress("DEPRECATION")
    @Test
    fun loadsServicePageAnswersBridgeAndTakesPhoto() {
        val page = "http://127.0.0.1/h5/web002030/index.html"
        val api = "http://127.0.0.1/h5-api"
        val files = File(app.cacheDir, "web").apply { mkdirs() }
        File(files, "stem.png").writeBytes(byteArrayOf(1, 2, 3))
        // Registers the page URL as the WEB002030 service and the API URL under the app's own
        // service id. Files in files are served under /files/.
        val s = StandInServer.start("""{"services":{"WEB002030":"$page","${CommonConstant.APP_SERVICE_ID}":"$api"}}""", files)
        server = s
        var listed = false
        // The service list must be loaded before the activity is built, since the page and API
        // URLs come from it.
        XHMicroServer.getInstance().getMicroServiceIPList(object : XHRequestCallBack.HttpCallBack<String>() {
            override fun success(t: String?) { listed = true }
        })
        awaitMain("service list") { listed }
        CPVDUserData.setUser(CPVDUserData().apply { userId = "1002"; schoolId = 7; accessToken = "tok" })
        // Copies the platform user into UserInfoBean, where the bridge reads its token and id.
        UserInfoBean.initUserInfo(app)

        val activity = Robolectric.buildActivity(HomeworkWebActivity::class.java).setup().get()
        val web = activity.findViewById<WebView>(R.id.web_view)
        assertEquals(page, shadowOf(web).lastLoadedUrl)
        assertEquals(page, activity.webViewUrl)

        // The interface registered under the name webView is the activity itself.
        val bridge = shadowOf(web).getJavascriptInterface("webView") as BaseWebViewActivity
        // The token reaches the page with a Bearer prefix in front of the access token.
        assertEquals("Bearer tok", bridge.token)
        assertEquals("1002", bridge.userId_2)
        assertEquals(api, bridge.baseUrl)
        val info = app.packageManager.getPackageInfo(app.packageName, 0)
        // A null versionName is passed to the page as an empty string.
        assertEquals(info.versionName ?: "", bridge.versionName)
        assertEquals(info.versionCode, bridge.versionCode)
        assertTrue(bridge.authLogin.contains("tok"))

        // pictures in the page are fetched by the app
        val picture = object : WebResourceRequest {
            override fun getUrl(): Uri = Uri.parse(s.baseUrl() + "/files/stem.png")
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        assertArrayEquals(byteArrayOf(1, 2, 3), shadowOf(web).webViewClient.shouldInterceptRequest(web, picture).data.readBytes())

        // a file chooser opens the camera; cancelling hands back an empty array
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        var chosen: Array<Uri>? = null
        shadowOf(web).webChromeClient.onShowFileChooser(web, ValueCallback<Array<Uri>> { chosen = it }, null)
        val camera = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
        // The photo is written to a content URI of the app's own FileProvider, whose authority is
        // the package name plus .provider.
        assertEquals("${app.packageName}.provider", camera.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.authority)
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_CANCELED, null)
        // Cancelling gives the callback an empty array, not null.
        assertEquals(0, chosen!!.size)
        // a photo that comes back to a re-created screen, which holds no chooser, is dropped
        Robolectric.buildActivity(HomeworkWebActivity::class.java).setup().get().onActivityResult(20, Activity.RESULT_OK, null)
    }
}
