/*
 * Base screen that hosts a WebView page and bridges it to the app. initView configures the
 * WebView, installs the clients, asks initWebViewUrl for the address and loads it. Subclasses can
 * override initWebViewUrl, finishLoading and the no-op JavaScript hooks. Pages reach this activity
 * through the JavaScript object named webView, which hands out the service base address, version,
 * access token, user id and login info. A file chooser request from the page opens the camera
 * after a permission check, and onActivityResult passes the photo URI back through
 * mFilePathCallback.
 */
package com.xh.lkrdstu.base.ui.impl;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.content.FileProvider;

import com.xh.basecommon.utils.TextUtil;
import com.xh.common.base.BaseActivity;
import com.xh.common.constants.CommonConstant;
import com.xh.common.dialog.CommonDialogHelper;
import com.xh.common.log.HLog;
import com.xh.common.util.PermissionReqManager;
import com.xh.common.util.Utils;
import com.xh.lkrdstu.R;
import com.xh.lkrdstu.base.UserInfoBean;
import com.xh.lkrdstu.base.presenter.impl.YktWebViewPresenter;
import com.xh.lkrdstu.base.ui.IYktWebViewView;
import com.xh.lkrdstu.utils.WebUtils;
import com.xh.xhcore.common.http.XHMicroServer;
import com.xh.xhcore.common.util.XHAppUtil;
import com.xuehai.provider.core.db.CPVDUserData;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public abstract class BaseWebViewActivity extends BaseActivity<IYktWebViewView, YktWebViewPresenter> implements IYktWebViewView, View.OnClickListener {
    private static final String TAG = "BaseWebViewActivity";

    protected WebView webView;
    protected String webViewUrl;
    /**
     * Pending file-chooser callback from the page. It is set in onShowFileChooser and cleared in
     * onActivityResult once it has been answered.
     */
    protected ValueCallback<Uri[]> mFilePathCallback;
    /**
     * Set by openCamera and read back for request code 20, because the camera writes the photo to
     * this URI instead of returning it.
     */
    private Uri mUri; // 保存的照片uri路径
    protected boolean isClickDialog = false;
    /**
     * WebChromeClient reports this value when the page has finished loading.
     */
    protected static final int MAX_PROGRESS = 100;


    @Override
    public int getLayoutResId() {
        return R.layout.webview_activity;
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override
    public void initView() {
        webView = this.generateFindViewById(R.id.web_view);

        // Exposes this activity's @JavascriptInterface methods to page scripts as window.webView.
        // Those calls arrive on a background thread, not the UI thread.
        webView.addJavascriptInterface(this, "webView");
        WebSettings settings = webView.getSettings();
        //设置字体比例 防止字体被系统字体大小影响
        settings.setTextZoom(100);
        //允许JS自动打开窗口
        settings.setJavaScriptCanOpenWindowsAutomatically(true);

        settings.getUserAgentString();
        // 开启JavaScript支持
        settings.setJavaScriptEnabled(true);

        // 开启HTML5 数据储存
        settings.setDomStorageEnabled(true);

        // File and content URLs may be loaded, but the next two settings stop file-scheme pages
        // from reading other files or other origins.
        settings.setAllowFileAccess(true);

        settings.setAllowContentAccess(true);

        settings.setAllowFileAccessFromFileURLs(false);

        settings.setAllowUniversalAccessFromFileURLs(false);

        showProgress();
        // Every load goes to the network without using the cache.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // 兼容https 和http
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Lets an https page load some http subresources, such as images, instead of blocking
            // all mixed content.
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (newProgress == MAX_PROGRESS) {
                    // Hides the dialog opened by showProgress in initView, then runs the subclass
                    // hook.
                    CommonDialogHelper.getInstance().hideProgress();
                    finishLoading();
                }
            }

            //For android 5.0+
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // Because the method returns true, this activity owns filePathCallback and must
                // eventually call onReceiveValue; otherwise the page's chooser stays pending.
                mFilePathCallback = filePathCallback;

                // The camera opens only once the permission check runs its callback; if opening
                // throws, the page receives null.
                PermissionReqManager.INSTANCE.checkAllPermission(BaseWebViewActivity.this, () -> {
                    try {
                        openCamera();
                    } catch (Exception e) {
                        filePathCallback.onReceiveValue(null);
                    }
                    return null;
                });
                return true;
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Only URLs ending exactly in .jpg, .png or .gif are fetched here; a query string
                // or an upper-case extension falls through to default handling.
                if (request.getUrl().toString().endsWith(".jpg") || request.getUrl().toString().endsWith(".png") || request.getUrl().toString().endsWith(".gif")) {
                    try {
                        // This callback runs off the UI thread, so a blocking HttpURLConnection
                        // fetch is allowed here; redirects are followed.
                        HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl().toString()).openConnection();
                        connection.setInstanceFollowRedirects(true);
                        InputStream inputStream = connection.getInputStream();
                        String mimeType = connection.getContentType();
                        mimeType = mimeType == null ? "image/*" : mimeType; // fall back to image/* if null
                        // The WebView reads the image from this open stream.
                        return new WebResourceResponse(mimeType, "UTF-8", inputStream);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Null tells the WebView to load this image itself.
                        return null;
                    }
                }
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true for every URL stops the WebView from following link navigations,
                // so the page changes only through loadUrl calls.
                return true;
            }

        });

        settings.setDisplayZoomControls(false);

        // The address is resolved after the clients are installed, so the first load already goes
        // through them.
        initWebViewUrl();

        realLoadUrl();
    }

    protected void realLoadUrl() {
        HLog.d(TAG, "webViewUrl: " + webViewUrl);
        // With an empty address nothing is loaded.
        if (!TextUtil.isEmpty(webViewUrl)) {
            webView.loadUrl(webViewUrl);
        }
    }

    protected void showProgress() {
        CommonDialogHelper.getInstance().showProgress();
    }

    private Uri getPathUri(File file) {
        // 针对7.0新增特性:
        Uri imageUri;
        // From API 24 a file URI passed to another app throws, so a FileProvider content URI is
        // used instead, with authority packageName plus ".provider"; that authority must be
        // declared for the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            imageUri = FileProvider.getUriForFile(this, getPackageName() + ".provider", file);
        } else {
            imageUri = Uri.fromFile(file);
        }
        return imageUri;
    }

    // 打开相机
    private void openCamera() {
        // 调用相机 拍照
        Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Builds a unique target such as <external
        // storage>/xuehai/filebases/<package>/<millis>.jpg, and any missing folders are created
        // below.
        String imagePath = Environment.getExternalStorageDirectory().getAbsolutePath()
                + File.separator + "xuehai" + File.separator + "filebases" + File.separator + XHAppUtil.getPackageName() + File.separator + System.currentTimeMillis() + ".jpg";// 存放的路径
        File file = new File(imagePath);
        // 判断文件是否存在
        if (!file.exists()) {
            File parentFile = file.getParentFile();
            if (parentFile != null) {
                if (!parentFile.exists()) {
                    // 如果文件所在文件夹不存在，则创建
                    parentFile.mkdirs();
                }
            }
        }
        mUri = getPathUri(file);
        openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mUri);
        openCameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Request code 20 routes the result to the camera branch of onActivityResult.
        startActivityForResult(openCameraIntent, 20);
    }

    /**
     * 从相册中选择图片
     */
    private void selectedImage() {
        Intent intent = new Intent(Intent.ACTION_PICK, null);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        // Request code 15 routes the result to the gallery branch, which reads the picked URI from
        // the returned intent.
        startActivityForResult(intent, 15);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 通过数据判断回调哪一个
        if (resultCode == RESULT_CANCELED) {
            if (mFilePathCallback != null) {
                mFilePathCallback.onReceiveValue(new Uri[0]);
            }
            mFilePathCallback = null;
            isClickDialog = false;

        } else if (requestCode == 15 && mFilePathCallback != null) {
            if (resultCode == RESULT_OK) {
                Uri imageUri = data.getData();

                mFilePathCallback.onReceiveValue(new Uri[]{imageUri});
            } else {
                mFilePathCallback.onReceiveValue(new Uri[0]);
            }
            mFilePathCallback = null;
        } else if (requestCode == 20 && mFilePathCallback != null) {
            // With EXTRA_OUTPUT set, the camera does not return the photo URI, so the URI saved in
            // openCamera is sent back.
            if (resultCode == RESULT_OK && mUri != null) {
                mFilePathCallback.onReceiveValue(new Uri[]{mUri});
            } else {
                mFilePathCallback.onReceiveValue(new Uri[0]);
            }
            mFilePathCallback = null;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 获取网页地址
     */
    protected void initWebViewUrl() {
        // The default address is the one resolved for service WEB002030; subclasses may replace it
        // before realLoadUrl runs.
        webViewUrl = XHMicroServer.getInstance().getActualIp("WEB002030");
    }

    @JavascriptInterface
    public void onJsErrorLog(String errorLog) {
        HLog.v(TAG, " onJsErrorLog=" + errorLog);
    }

    @JavascriptInterface
    public void onPageLoaded() {
        HLog.d(TAG, "onPageLoaded onPageLoaded load finsh");
    }

    @JavascriptInterface
    public String getBaseUrl() {
        // 传给网页端的是用户所在班级的 classId
        return XHMicroServer.getInstance().getActualIp(CommonConstant.APP_SERVICE_ID, CommonConstant.CLASS_ID);
    }

    @JavascriptInterface
    public String getVersionName() {
        return XHAppUtil.getVersionName();
    }

    @JavascriptInterface
    public int getVersionCode() {
        return XHAppUtil.getVersionCode();
    }

    @Override
    public YktWebViewPresenter initPresenter() {
        return new YktWebViewPresenter();
    }

    @JavascriptInterface
    public String getToken() {
        // Formats the stored access token as a Bearer value, e.g. "Bearer abc".
        return "Bearer " + CPVDUserData.getUser(Utils.getContext()).getAccessToken();
    }

    /**
     * 网页端获取用户id
     */
    @JavascriptInterface
    public String getUserId_2() {
        String userId = UserInfoBean.INSTANCE.getMUserId();
        HLog.d("webView", "网页端获取用户id: " + userId);
        return userId;
    }
    /**
     * 天一登陆参数
     */
    @JavascriptInterface
    public String getAuthLogin() {
        String authInfo = WebUtils.getAuthInfo();
        // The log records only whether the auth info is empty, never its content.
        HLog.d("webView", "天一登陆: " + (TextUtil.isEmpty(authInfo) ? "empty" : "***"));
        return authInfo;
    }

    /**
     * This and the following bridge methods are no-ops here; an override runs on the JavaScript
     * bridge thread, so any view work must be posted to the UI thread.
     */
    @JavascriptInterface
    public void success() {

    }

    @JavascriptInterface
    public void toSendOper(String content, int oper) {

    }

    @JavascriptInterface
    public void goPlanCourse(long planId) {
    }

    @JavascriptInterface
    public void goCourseLibraryWithLecture(String courseNo, String courseName, int subject, String lectureNo) {

    }

    @JavascriptInterface
    public void goKnowledgePointsTest() {

    }

    @JavascriptInterface
    public void goKnowledgePointsTestWithBook(String stage, String subject, String textbookVersion, String grade) {

    }

    public abstract void baseOnClick(View view);

    @Override
    public void onClick(View v) {
        // Click handling is delegated to the abstract baseOnClick that each subclass supplies.
        baseOnClick(v);
    }

    /**
     * Hook run whenever load progress reaches 100; it does nothing by default.
     */
    protected void finishLoading() {

    }

    @Override
    protected void onDestroy() {
        // Teardown errors are logged rather than thrown, so super.onDestroy always runs.
        try {
            destroyWebView();
        } catch (Exception e) {
            HLog.e(TAG, "onDestroy=" + e.getMessage());
        }
        super.onDestroy();

    }

    public void destroyWebView() {

        if (webView != null) {
            // The page is cleared and swapped for about:blank before destroy so the current
            // content is unloaded; setting the field to null makes repeat calls do nothing.
            webView.clearHistory();
            webView.loadUrl("about:blank");
            webView.freeMemory();
            webView.onPause();
            webView.destroy();
            webView = null;
        }

    }

    @Override
    public String getWebViewUrl() {
        return webViewUrl;
    }

}
