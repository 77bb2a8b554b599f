/*
 * Runs the start screen's checks. checkLoginStatus loads the stored user info; when it loads, it
 * checks whether the environment changed since the last launch, starts a key fetch for the user
 * and then tells the view that the login check is done. When it does not load, a dialog whose only
 * button exits the app is shown. requestMicroService lets the view continue right away when
 * offline, or fetches the micro-service address list and shows an exit-or-retry dialog on failure.
 * checkTrialViewEnd posts the current user id and hands the result back through the caller's
 * lambdas.
 */
package com.xh.lkrdstu.start.presenter

import android.content.Context
import com.xh.common.base.BusinessApp
import com.xh.common.dialog.CommonDialogHelper
import com.xh.common.dialog.CommonNewInstanceDialogHelper
import com.xh.common.http.BaseRequestCallBack
import com.xh.common.http.HttpBusinessBaseReq
import com.xh.common.log.HLog
import com.xh.common.util.ExitApp
import com.xh.common.util.NetWorkUtil
import com.xh.lkrdstu.base.UserInfoBean
import com.xh.lkrdstu.start.ui.IStartPageView
import com.xh.lkrdstu.studesktop.bean.CourseValidStuReq
import com.xh.lkrdstu.videocache.download.DownloadManager
import com.xh.lkrdstu.videocache.req.VideoKeyReqManager
import com.xh.networkclient.HttpRequest
import com.xh.xhcore.common.base.XhBasePresenter
import com.xh.xhcore.common.http.XHMicroServer
import com.xh.xhcore.common.http.XHRequestCallBack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 启动页面业务处理
 */
class StartPagePresenter : XhBasePresenter<IStartPageView>(), IStartPagePresenter {

    private val TAG = "StartPagePresenter"

    override fun checkLoginStatus() {
        // The setup steps all run before afterLoginCheck, but the cache clear is launched on a
        // background coroutine, so it may still be running when the view is notified.
        if (UserInfoBean.initUserInfo(BusinessApp.mContext)) {
            // 检测环境切换，自动清除全部下载缓存
            checkAndClearCacheOnEnvSwitch()
            // 为当前用户初始化本地 AES 密钥
            initAesKeyForUser(UserInfoBean.mUserId)
            // 初始化日志文件路径
            initLogPath()
            mView?.afterLoginCheck()
        } else {
            showUnLogin()
        }
    }

    /**
     * 检测环境是否切换，切换时自动清除所有下载缓存。
     * - 首次进入（无记录）→ 只记录当前环境
     * - 环境变化            → 清除全部下载缓存
     * - 不变                → 不处理
     */
    private fun checkAndClearCacheOnEnvSwitch() {
        val ctx = BusinessApp.mContext
        // The "last_environment" key in this private preferences file keeps the environment
        // between launches, and -1 stands for no saved value.
        val sp = ctx.getSharedPreferences("download_prefs", Context.MODE_PRIVATE)
        // 读取上次保存的环境
        val lastEnv = sp.getInt("last_environment", -1)
        val currentEnv = UserInfoBean.mEnvironment
        HLog.d(TAG, "环境检测: lastEnv=$lastEnv, currentEnv=$currentEnv")
        // Example: a stored 1 with a current 2 starts the clear, and 2 is then saved, so the next
        // launch in 2 clears nothing.
        if (lastEnv != -1 && lastEnv != currentEnv) {
            HLog.d(TAG, "检测到环境切换($lastEnv -> $currentEnv)，清除所有下载缓存")
            // The new scope is not bound to this presenter, so the clear keeps running after the
            // view is gone.
            CoroutineScope(Dispatchers.IO).launch {
                DownloadManager.getInstance(ctx).clearAllForEnvSwitch()
            }
        }
        // 更新保存的环境
        sp.edit().putInt("last_environment", currentEnv).apply()
    }

    /**
     * 为当前用户初始化本地 AES 密钥。
     */
    private fun initAesKeyForUser(userId: String?) {
        // A null or empty id skips the fetch without any error, and the login flow goes on.
        if (userId.isNullOrEmpty()) return
        VideoKeyReqManager.fetchCek(userId)
    }

    /**
     * 未登录的弹窗
     */
    private fun showUnLogin() {
        CommonDialogHelper.getInstance().setMsgContent("请从平台登陆").setFirstButtonText("确定")
                .setCallBackListener(object : CommonDialogHelper.IDialogButtonOnClickListener {
                    override fun firstButtonClick() {
                        // Exiting is the only way out of this dialog, because it is shown as not
                        // cancelable.
                        ExitApp.exitApp()
                    }
                    override fun secButtonClick() {
                    }
                }).showSingleDialog(false)
    }

    /**
     * 请求微服务地址
     */
    override fun requestMicroService() {
        if (!NetWorkUtil.isNetworkAvailable()) {
            HLog.d(TAG, "无网络，跳过微服务请求，允许离线进入")
            // Offline, the view is told the request succeeded without any server call, so the app
            // can be entered offline.
            mView?.requestMicroServiceDone(true)
            return
        }
        XHMicroServer.getInstance().getMicroServiceIPList(object : XHRequestCallBack.HttpCallBack<String>() {
            override fun success(parse: String?) {
                mView?.requestMicroServiceDone(true)
                HLog.d("xhhyj", "requestMicroService success")
            }
            override fun failed(code: Int, msg: String) {
                // On failure the view is not notified, so the start flow waits on this dialog.
                showErrorDialog(msg)
                HLog.d("xhhyj", "requestMicroService failed")
            }
        })
    }

    /**
     * 弹出错误提示
     */
    private fun showErrorDialog(msg: String?) {
        // A null message falls back to the default failure title.
        val showMsg: String = if (msg != null) {
            msg
        } else {
            "初始化失败"
        }
        CommonNewInstanceDialogHelper.getInstance()
                .setFirstButtonText("退出应用")
                .setSecButtonText("重试")
                .setTitle(showMsg)
                .setCallBackListener(object : CommonNewInstanceDialogHelper.IDialogButtonOnClickListener {
                    override fun firstButtonClick() {
                        ExitApp.exitApp()
                    }
                    override fun secButtonClick() {
                        // Retry reruns the whole request, including the network check, so losing
                        // the network in the meantime leads to the offline path.
                        requestMicroService()
                    }
                })
                .show(false)
    }

    override fun checkTrialViewEnd(successCall: (Boolean) -> Unit, failedCall: (code: Int, msg: String?) -> Unit) {
        // Needs a non-null, numeric user id, or else this line throws before any request is sent.
        val req = CourseValidStuReq(arrayListOf(UserInfoBean.mUserId!!.toInt()))
        val url = "/appcenter/api/v1/learnRoute/validStudents"
        HLog.d("StartModel", "获取学之路优选是否到期url：$url")
        HttpBusinessBaseReq.baseHttpBusinessRequest("", HttpRequest.RequestMethod.POST, url, req,
                object : BaseRequestCallBack<Boolean>() {
                    override fun success(result: Boolean?) {
                        // A missing result counts as false, so the caller always gets a non-null
                        // value.
                        successCall(result ?: false)
                    }
                    override fun failed(code: Int, msg: String?) {
                        failedCall(code, msg)
                    }
                })
    }

    /**
     * 初始化日志保存路径
     */
    private fun initLogPath() {

    }

}
