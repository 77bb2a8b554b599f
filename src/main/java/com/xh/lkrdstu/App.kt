/*
 * Application entry point that prepares key storage, tidies the download records and then
 * initialises the other libraries. Both cache steps use runBlocking on the IO dispatcher, so
 * onCreate waits for them on the main thread before DaoManager, MMKV and the rest start. Failures
 * in those two steps are logged and startup continues.
 */
package com.xh.lkrdstu

import android.content.Context
import androidx.multidex.MultiDex
import com.tencent.mmkv.MMKV
import com.xh.basecommon.dbtool.DaoManager
import com.xh.common.base.BusinessApp
import com.xh.common.crypto.RsaKeyManager
import com.xh.common.crypto.VideoKeyManager
import com.xh.common.log.HLog
import com.xh.lkrdstu.videocache.download.AppDatabase
import com.xh.lkrdstu.videocache.download.DownloadManager
import com.xh.lkrdstu.videocache.download.DownloadStatus
import com.xh.questiontype.QTConfiguration
import com.xh.xhcore.common.adaptation.TextViewAdaptationUtil
import com.xuehai.service.control.ControlRealTimeManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

class App : BusinessApp() {

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // MultiDex must be installed before any class from a secondary dex is loaded, which is why
        // it runs in attachBaseContext rather than onCreate.
        MultiDex.install(this)
    }


    override fun onCreate() {
        super.onCreate()
        // 视频密钥：Keystore 中的 RSA 密钥对、CEK 缓存
        RsaKeyManager.init(this)
        // Both key managers are set up first so later code can read RSA and AES keys. An exception
        // from RsaKeyManager.init, when key generation fails, stops onCreate.
        VideoKeyManager.init(this)

        // 启动时清理过期缓存
        cleanExpiredCachesOnStartup()

        // 进程重启后，将残留的 DOWNLOADING 状态重置为 PAUSED
        resetDownloadingTasksToPaused()

        DaoManager.getInstance().init(this)
        MMKV.initialize(this)

        QTConfiguration.init(this, false)

        // 忽略半对半错
        QTConfiguration.setIgnoreHalfRight(true)

        // 初始化适配工具
        TextViewAdaptationUtil.setForceOrientation(2)
        TextViewAdaptationUtil.setIsNewVersion(true)

        // 初始化实时管控
        ControlRealTimeManager.get().init(this, ControlRealTimeManager.Config())
            .setControlCallBack(object : ControlRealTimeManager.ControlRealTimeCallBack {})

    }

    /**
     * 进程重启恢复：将上次退出时残留的 DOWNLOADING 状态任务重置为 PAUSED
     */
    private fun resetDownloadingTasksToPaused() {
        // No download worker survives process death, so a task left as DOWNLOADING would otherwise
        // look active. Rewriting it as PAUSED lets it be resumed, and copy keeps every other field
        // unchanged.
        runBlocking(Dispatchers.IO) {
            try {
                val dao = AppDatabase.getInstance(this@App).downloadDao()
                val tasks = dao.getAllTasks()
                // 查找所有 DOWNLOADING 状态的任务，重置为 PAUSED
                val downloadingTasks = tasks.filter { it.status == DownloadStatus.DOWNLOADING }
                for (task in downloadingTasks) {
                    dao.insertOrUpdate(task.copy(status = DownloadStatus.PAUSED))
                    HLog.d("App", "进程重启：将残留下载任务重置为已暂停: ${task.fileName}")
                }
            } catch (e: Exception) {
                HLog.e("App", "重置下载状态失败: ${e.message}")
            }
        }
    }

    /**
     * 启动时清理所有过期缓存视频
     */
    private fun cleanExpiredCachesOnStartup() {
        runBlocking(Dispatchers.IO) {
            try {
                // Runs before the DOWNLOADING reset, so that reset only sees tasks left after
                // expired caches are deleted.
                val downloadManager = DownloadManager.getInstance(applicationContext)
                downloadManager.deleteExpiredCaches()
            } catch (e: Exception) {
                HLog.e("App", "启动时清理过期缓存失败: ${e.message}")
            }
        }
    }

}
