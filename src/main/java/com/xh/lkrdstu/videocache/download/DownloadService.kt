/*
 * Keeps downloads running as a foreground service with a low-priority ongoing notification. On
 * creation it fetches the DownloadManager singleton, registers the notification channel, then
 * launches two independent IO coroutines over the manager's task table: one deletes orphaned .tmp
 * files, the other turns DOWNLOADING tasks into PAUSED. The two run in no fixed order, but both
 * statuses count as active for cleanup, so a task keeps its temp file whichever finishes first.
 */
package com.xh.lkrdstu.videocache.download

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.Environment
import android.os.IBinder

import androidx.core.app.NotificationCompat

import com.xh.common.crypto.EncryptionManager
import com.xh.common.log.HLog

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 下载服务（Foreground Service）
 *
 * 启动时自动清理残留的 .tmp 文件并将 DOWNLOADING 重置为 PAUSED。
 */
class DownloadService : Service() {
    private lateinit var manager: DownloadManager
    private val CHANNEL_ID = "download_channel_01"

    override fun onCreate() {
        super.onCreate()
        // Assigned first because both coroutines reach the task table through its DAO.
        manager = DownloadManager.getInstance(this)
        // Registered before onStartCommand posts the notification that uses CHANNEL_ID.
        createNotificationChannel()
        // 异步清理：不阻塞 onCreate，协程在后台 IO 线程执行
        cleanupOrphanedTempFiles()
        resetDownloadingToPaused()
    }

    /** 清理 Movies 外部目录中不属于任何 DOWNLOADING / PAUSED 任务的孤立 .tmp 文件 */
    private fun cleanupOrphanedTempFiles() {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val dir = getExternalFilesDir(Environment.DIRECTORY_MOVIES) ?: return@launch
                val activeTasks = manager.getDao().getAllTasks()
                    .filter { it.status == DownloadStatus.DOWNLOADING || it.status == DownloadStatus.PAUSED }
                // Each active task maps to its temp path by stripping the current encryption
                // extension and appending .tmp, e.g. /…/Movies/lesson1 plus extension becomes
                // /…/Movies/lesson1.tmp; matching against absolutePath needs filePath absolute.
                val activePaths = activeTasks.map { it.filePath.removeSuffix(EncryptionManager.getCurrentExtension()) + ".tmp" }.toSet()
                // A null listing, as for an unreadable directory, skips the loop.
                dir.listFiles { f -> f.isFile && f.name.endsWith(".tmp") }?.forEach { f ->
                    if (f.absolutePath !in activePaths && f.delete()) {
                        HLog.d("DownloadService", "清理孤立临时文件: ${f.name}")
                    }
                }
            } catch (e: Exception) {
                // Any failure is only logged.
                HLog.e("DownloadService", "清理临时文件失败: ${e.message}")
            }
        }
    }

    /** 将状态为 DOWNLOADING 的任务重置为 PAUSED */
    private fun resetDownloadingToPaused() {
        // Only DOWNLOADING rows change, each rewritten via copy with status PAUSED and other
        // fields kept.
        CoroutineScope(Dispatchers.IO).launch {
            manager.getDao().getAllTasks()
                .filter { it.status == DownloadStatus.DOWNLOADING }
                .forEach { manager.getDao().insertOrUpdate(it.copy(status = DownloadStatus.PAUSED)) }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // 开启前台服务
        startForeground(1001, createNotification())
        // Asks the system to recreate the service after a kill; the intent is never read, so a
        // null one needs no handling.
        return START_STICKY
    }

    private fun createNotification(): Notification {
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("视频下载中")
            .setContentText("正在后台同步您的课程视频...")
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .build()
    }

    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(CHANNEL_ID, "视频下载服务", NotificationManager.IMPORTANCE_LOW)
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
