/*
 * Coordinates video downloads: each request is first recorded in the Room table, then either
 * handed to DownloadEngine or left QUEUED, keeping at most two rows in DOWNLOADING. The running
 * count is re-read from the database each time instead of being kept in memory. Pausing, the two
 * cancel methods and engine completion each call startNextQueuedTask to fill a freed slot. Tasks
 * are keyed by their url without the query string, while the full requestUrl is stored beside it
 * and refreshed whenever a caller passes a newer one. The class also reports and frees disk space
 * across the private and test folders, expires old completed caches and rebuilds records for files
 * found on disk.
 */
package com.xh.lkrdstu.videocache.download

import android.content.Context
import android.os.Environment
import com.xh.common.crypto.EncryptionManager
import com.xh.common.crypto.StorageMode
import com.xh.common.log.HLog
import java.io.File
import kotlin.math.log10
import kotlin.math.pow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * Drops everything from the first '?' on, so "a/v.mp4?t=1" and "a/v.mp4?t=2" give the same key
 * "a/v.mp4"; a url without '?' is returned whole.
 */
fun String.getPureUrl() = substringBefore("?")

/**
 * 下载管理器：统一入口，负责任务分发、最大并发 2 的队列管理、数据库同步及断点调度
 */
class DownloadManager private constructor(private val context: Context) {
    private val dao: DownloadDao = AppDatabase.getInstance(context).downloadDao()
    // The engine gets the same dao, so manager and engine read and write the same rows.
    private val engine: DownloadEngine = DownloadEngine(context, dao)

    /** 下载完成回调 */
    var onDownloadCompletedListener: (() -> Unit)? = null

    // SupervisorJob keeps one failed launch from cancelling the scope and later launches;
    // Dispatchers.IO fits the database and file work done in these coroutines.
    private val managerScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Storage mode is fixed once here, so IS_TEST_ENV must be set before the first getInstance
    // call; changing it afterwards does not switch EncryptionManager.
    init {
        // 根据 IS_TEST_ENV 初始化存储模式：测试环境用 PUBLIC，生产环境用 PRIVATE
        val storageMode = if (IS_TEST_ENV) StorageMode.PUBLIC else StorageMode.PRIVATE
        EncryptionManager.setStorageMode(storageMode)
        HLog.d("DownloadManager", "初始化存储模式: $storageMode (IS_TEST_ENV=$IS_TEST_ENV)")
        
        // 监听引擎完成回调：尝试拉起下一个排队任务，并通知外部监听器
        engine.setDownloadCompletionListener { 
            HLog.d("DownloadManager", "下载完成监听器触发")
            // A completion frees a slot, so the next queued task is started before the outside
            // listener runs; startNextQueuedTask only launches a coroutine, so the listener may
            // fire before that task has begun.
            startNextQueuedTask() 
            HLog.d("DownloadManager", "调用外部完成监听器: ${onDownloadCompletedListener != null}")
            onDownloadCompletedListener?.invoke()
        }
    }

    companion object {
        @Volatile
        private var instance: DownloadManager? = null

        /** 是否为测试环境；测试环境使用 PUBLIC 存储模式 */
        var IS_TEST_ENV: Boolean = false

        /** 缓存过期天数（默认7天） */
        var CACHE_EXPIRATION_DAYS: Int = 7

        /**
         * 86,400,000 ms. The L suffix makes the product a Long, so CACHE_EXPIRATION_DAYS times
         * this stays Long, e.g. 7 days gives 604,800,000 ms.
         */
        private const val ONE_DAY_MILLIS = 24 * 60 * 60 * 1000L  // 1天的毫秒数

        /**
         * Same double-checked locking as the database; the application context keeps the singleton
         * from holding an Activity.
         */
        fun getInstance(context: Context): DownloadManager {
            return instance ?: synchronized(this) {
                instance ?: DownloadManager(context.applicationContext).also { instance = it }
            }
        }
    }

    /**
     * 核心调度逻辑：检查并启动下一个排队中的任务，维持并发数。
     */
    private fun startNextQueuedTask() {
        // Reads a fresh snapshot of all rows and counts those in DOWNLOADING. If fewer than two
        // run, it starts at most one QUEUED row per call, the first in the order the query
        // returns. Failures are only logged.
        managerScope.launch {
            try {
                val allTasks = dao.getAllTasks()
                val downloadingCount = allTasks.count { it.status == DownloadStatus.DOWNLOADING }

                if (downloadingCount < 2) { // 最大 2 路并发
                    val nextTask = allTasks.find { it.status == DownloadStatus.QUEUED }
                    nextTask?.let {
                        HLog.d("DownloadManager", "自动启动排队任务: ${it.fileName}")
                        // The row is saved as DOWNLOADING before the engine starts, so any count
                        // taken afterwards already sees the slot as taken.
                        val downloadingTask = it.copy(status = DownloadStatus.DOWNLOADING)
                        dao.insertOrUpdate(downloadingTask)
                        engine.startDownload(downloadingTask)
                    }
                }
            } catch (e: Exception) {
                HLog.e("DownloadManager", "自动启动排队任务失败: ${e.message}")
            }
        }
    }

    fun getTasksFlow(): Flow<List<DownloadTask>> = dao.getAllTasksFlow()

    /**
     * 切换下载状态逻辑：
     * - 下载中 -> 暂停
     * - 排队中 -> 暂停（取消排队）
     * - 已暂停/失败 -> 重新加入队列或开始
     * - 其他 -> 不处理
     */
    fun toggleDownload(task: DownloadTask, currentFullUrl: String? = null) {
        // The task passed in may be a stale list copy, so its status is re-read by url; if no row
        // exists, the passed object is used as it is.
        managerScope.launch {
            HLog.d("DownloadManager", "切换状态: ${task.fileName}, 传入status=${task.status}")
            
            // 每次切换前，从数据库重新获取该任务的最新状态
            val latestTask = dao.getTaskByUrl(task.url) ?: task
            HLog.d("DownloadManager", "数据库最新状态: ${latestTask.fileName}, status=${latestTask.status}")
            
            // A newer full url is saved before the status is acted on, so a resumed download
            // requests with it.
            val taskToUpdate = if (currentFullUrl != null) {
                latestTask.copy(requestUrl = currentFullUrl).also { dao.insertOrUpdate(it) }
            } else {
                latestTask
            }

            when (taskToUpdate.status) {
                DownloadStatus.DOWNLOADING -> {
                    HLog.d("DownloadManager", "执行暂停: ${taskToUpdate.fileName}")
                    // The engine is stopped before the row is marked PAUSED, and only then is the
                    // freed slot offered to a queued task.
                    engine.pauseDownload(taskToUpdate.url)
                    // 将此任务状态更新为暂停
                    dao.insertOrUpdate(taskToUpdate.copy(status = DownloadStatus.PAUSED))
                    startNextQueuedTask()
                }
                DownloadStatus.QUEUED -> {
                    HLog.d("DownloadManager", "取消排队: ${taskToUpdate.fileName}")
                    // Cancelling a queue entry frees no running slot, so no queued task is started
                    // here.
                    dao.insertOrUpdate(taskToUpdate.copy(status = DownloadStatus.PAUSED))
                }
                DownloadStatus.PAUSED, DownloadStatus.FAILED -> {
                    HLog.d("DownloadManager", "执行继续下载: ${taskToUpdate.fileName}, status=${taskToUpdate.status}")
                    val allTasks = dao.getAllTasks()
                    val downloadingCount = allTasks.count { it.status == DownloadStatus.DOWNLOADING }

                    // Example: with two rows DOWNLOADING, resuming a third marks it QUEUED, and it
                    // starts only when a later startNextQueuedTask finds a free slot.
                    if (downloadingCount >= 2) {
                        HLog.d("DownloadManager", "并发已满(${downloadingCount}/2)，加入排队: ${taskToUpdate.fileName}")
                        dao.insertOrUpdate(taskToUpdate.copy(status = DownloadStatus.QUEUED))
                    } else {
                        val downloadingTask = taskToUpdate.copy(status = DownloadStatus.DOWNLOADING)
                        dao.insertOrUpdate(downloadingTask)
                        engine.startDownload(downloadingTask)
                    }
                }
                else -> {
                    HLog.d("DownloadManager", "忽略切换操作: ${taskToUpdate.fileName}, status=${taskToUpdate.status}")
                }
            }
        }
    }

    /** 根据 pureUrl 从数据库查询单个任务 */
    suspend fun getTaskByUrl(url: String): DownloadTask? = dao.getTaskByUrl(url)

    /** 根据 pureUrl 监听单任务变化 */
    fun getTaskFlowByUrl(url: String): Flow<DownloadTask?> =
        dao.getAllTasksFlow().map { tasks -> tasks.find { it.url == url } }

    fun cancelDownload(task: DownloadTask) {
        // This returns before the engine has finished cancelling. Once the row is gone, its slot
        // may go to a queued task.
        managerScope.launch { engine.cancelDownload(task.url); startNextQueuedTask() }
    }

    // Same pattern as cancelDownload for a batch: the engine cancels every given task, then at
    // most one queued task is started.
    fun cancelDownloads(tasks: List<DownloadTask>) {
        managerScope.launch { engine.cancelDownloads(tasks); startNextQueuedTask() }
    }

    /**
     * 创建下载任务：
     * 1. 先立即在数据库记录任务（状态 QUEUED），确保 UI 立即可见。
     * 2. 检查并发，决定是直接启动还是进入队列。
     */
    fun createDownloadTask(fullUrl: String, fileName: String) {
        managerScope.launch {
            val pureUrl = fullUrl.getPureUrl()
            
            // 1. 检查是否已存在
            val existingTask = dao.getTaskByUrl(pureUrl)
            // An existing row decides the path. COMPLETED is skipped. DOWNLOADING and QUEUED only
            // get the new requestUrl. PAUSED is resumed in place. FAILED is cancelled in the
            // engine and rebuilt below with a new file name.
            if (existingTask != null) {
                when (existingTask.status) {
                    DownloadStatus.COMPLETED -> {
                        HLog.d("DownloadManager", "任务已完成，跳过重复下载: $fileName")
                        return@launch
                    }
                    DownloadStatus.DOWNLOADING, DownloadStatus.QUEUED -> {
                        // 下载中或排队中，更新 URL 并返回
                        dao.insertOrUpdate(existingTask.copy(requestUrl = fullUrl))
                        HLog.d("DownloadManager", "任务已在下载队列，更新 URL: $fileName")
                        return@launch
                    }
                    DownloadStatus.PAUSED -> {
                        // 恢复下载：更新 URL 为最新有效 URL
                        val allTasks = dao.getAllTasks()
                        val currentDownloading = allTasks.count { it.status == DownloadStatus.DOWNLOADING }
                        // Same limit of two as elsewhere; the paused row keeps its filePath and
                        // other fields, and only requestUrl and status change.
                        if (currentDownloading < 2) {
                            val downloadingTask = existingTask.copy(requestUrl = fullUrl, status = DownloadStatus.DOWNLOADING)
                            dao.insertOrUpdate(downloadingTask)
                            engine.startDownload(downloadingTask)
                        } else {
                            dao.insertOrUpdate(existingTask.copy(requestUrl = fullUrl, status = DownloadStatus.QUEUED))
                            HLog.d("DownloadManager", "创建任务时并发已满，加入排队: $fileName")
                        }
                        return@launch
                    }
                    // There is no return here, so control falls through and a fresh task with the
                    // same url is built and saved below.
                    DownloadStatus.FAILED -> {
                        // 失败的任务，先取消再重新下载
                        engine.cancelDownload(pureUrl)
                    }
                    else -> {}
                }
            }

            // 2. 准备路径和任务对象
            // 根据存储模式选择存储路径
            val storageDir = if (EncryptionManager.isPublicStorage()) {
                // PUBLIC 模式 (测试)：使用公共 Movies/lkrd_test 目录
                val publicDir = File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
                    "lkrd_test"
                )
                // Only the test folder is created here; getExternalFilesDir creates the private
                // folder itself, or returns null when external storage is unavailable.
                publicDir.mkdirs()
                publicDir
            } else {
                // PRIVATE 模式 (生产)：使用应用私有 Movies 目录
                context.getExternalFilesDir(Environment.DIRECTORY_MOVIES)
            }
            
            val storageMode = EncryptionManager.getStorageMode()
            HLog.d("DownloadManager", "存储模式: $storageMode, 目录: ${storageDir?.absolutePath}")
            
            // The stored fileName stays the caller's display name, while the name on disk is the
            // sanitized, de-duplicated one without a video extension.
            val actualFileName = generateUniqueFileName(storageDir, fileName)
            val targetPath = File(storageDir, actualFileName)
            val task = DownloadTask(
                url = pureUrl,
                requestUrl = fullUrl,
                fileName = fileName,
                filePath = targetPath.absolutePath,
                status = DownloadStatus.QUEUED
                // downloadTime 使用默认值
            )

            // 3. 立即存入数据库，触发 UI 状态流转
            dao.insertOrUpdate(task)

            // 4. 检查并发限制，决定状态
            val allTasks = dao.getAllTasks()
            // The new row is itself QUEUED, so it is not counted. If fewer than two others run it
            // flips to DOWNLOADING, otherwise it stays QUEUED for startNextQueuedTask.
            val currentDownloading = allTasks.count { it.status == DownloadStatus.DOWNLOADING }
            if (currentDownloading < 2) {
                val downloadingTask = task.copy(status = DownloadStatus.DOWNLOADING)
                dao.insertOrUpdate(downloadingTask)
                engine.startDownload(downloadingTask)
            } else {
                HLog.d("DownloadManager", "创建新任务时并发已满，加入排队: $fileName")
            }
        }
    }

    // Builds the disk name in four steps. Separator, wildcard, quote and pipe characters, some
    // punctuation and spaces collapse to '_'. A known video extension is dropped and the base is
    // cut to 50 characters. A counter is then appended until no file, ".aes" copy or ".tmp" file
    // of that name exists. Example: "My Video.MP4" becomes "My_Video", and if "My_Video.aes"
    // exists it becomes "My_Video_1".
    private fun generateUniqueFileName(dir: File?, originalName: String): String {
        // With no folder there is nothing to check against, so the name comes back unsanitized.
        if (dir == null) return originalName
        // 移除非法文件名字符
        val safeName = originalName.replace(Regex("[\\\\/:*?\"<>|；,， ]+"), "_")
        
        // 提取扩展名
        val videoExtensions = setOf("mp4", "m4v", "mov", "3gp", "mkv", "webm")
        val ext = safeName.substringAfterLast(".", "").lowercase()
        // Only the listed extensions are removed: "notes.txt" keeps ".txt" in its base, and a name
        // without a dot has ext "" and stays whole.
        val baseName = if (ext in videoExtensions) safeName.substringBeforeLast(".") else safeName
        
        // 限制基础名称长度（不含后缀）
        val maxBaseLen = 50
        // Truncation happens before the counter, so a suffix such as "_12" can push the final name
        // past 50 characters.
        val truncatedBase = baseName.take(maxBaseLen)
        var fileName = truncatedBase
        
        var counter = 1
        // 检查文件本身、加密副本以及临时下载文件，避免重名
        while (File(dir, fileName).exists() || File(dir, "$fileName.aes").exists() || File(dir, "$fileName.tmp").exists()) {
            // 不拼接扩展名，保持不带后缀
            fileName = "${truncatedBase}_${counter++}"
        }
        // The returned name carries no video extension; the ".aes" and ".tmp" checks above cover
        // files named by adding those suffixes to it.
        return fileName
    }

    /**
     * 提供对 Engine 的访问
     */
    fun getEngine(): DownloadEngine {
        return engine
    }

    /**
     * 获取 DAO 实例（用于数据库操作）
     */
    fun getDao(): DownloadDao {
        return dao
    }

    /** 获取已使用的存储空间 */
    fun getUsedSize(): Long {
        // Sums both folders whatever the current storage mode, walking each tree recursively on
        // the calling thread and skipping ".tmp" files, so partial downloads are not counted.
        var totalSize = 0L

        // 统计私有目录
        val privateDir = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES)
        if (privateDir != null && privateDir.exists()) {
            totalSize += privateDir.walk()
                .filter { it.isFile && !it.name.endsWith(".tmp") }
                .map { it.length() }
                .sum()
            HLog.d("DownloadManager", "PRIVATE目录大小: ${formatSize(totalSize)}, 路径: ${privateDir.absolutePath}")
        }

        // 统计公共目录（测试环境）
        val publicDir = File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
            "lkrd_test"
        )
        if (publicDir.exists()) {
            val publicSize = publicDir.walk()
                .filter { it.isFile && !it.name.endsWith(".tmp") }
                .map { it.length() }
                .sum()
            totalSize += publicSize
            HLog.d("DownloadManager", "PUBLIC目录大小: ${formatSize(publicSize)}, 路径: ${publicDir.absolutePath}")
        }

        HLog.d("DownloadManager", "总使用大小: ${formatSize(totalSize)}")
        return totalSize
    }

    /** 获取可用的存储空间 */
    fun getFreeStorage(): Long {
        // Unlike getUsedSize, this measures only the folder of the current storage mode;
        // usableSpace gives the free bytes on the volume that holds it.
        val dir = if (EncryptionManager.isPublicStorage()) {
            File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "lkrd_test")
        } else {
            context.getExternalFilesDir(Environment.DIRECTORY_MOVIES)
        }
        // getExternalFilesDir gives null when external storage is unavailable, and 0 is reported
        // then.
        if (dir == null) return 0L
        val freeSize = dir.usableSpace
        HLog.d("DownloadManager", "可用空间: ${formatSize(freeSize)}, 目录: ${dir.absolutePath}")
        return freeSize
    }

    /** 删除下载任务记录 */
    suspend fun deleteTask(url: String) {
        try {
            dao.deleteTask(url)
            HLog.d("DownloadManager", "已删除任务记录: $url")
        } catch (e: Exception) {
            HLog.e("DownloadManager", "删除任务记录失败: $url")
            // Unlike the other maintenance methods here, which only log, a failure here is logged
            // and rethrown so the caller can react.
            throw e
        }
    }

    /**
     * 环境切换时清除所有缓存：删除文件 + 清除数据库记录
     */
    suspend fun clearAllForEnvSwitch() {
        HLog.d("DownloadManager", "环境切换：开始清除所有下载缓存")
        // Active transfers are cancelled before their files are deleted. Any exception stops the
        // remaining steps and is only logged.
        try {
            // 1. 取消所有下载中和排队中的任务
            val allTasks = dao.getAllTasks()
            allTasks.filter {
                it.status == DownloadStatus.DOWNLOADING || it.status == DownloadStatus.QUEUED
            }.forEach { engine.cancelDownload(it.url) }

            // 2. 删除私有目录下所有文件
            val privateDir = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES)
            if (privateDir != null && privateDir.exists()) {
                // Only the folder contents are removed; the folders themselves remain for later
                // downloads.
                privateDir.listFiles()?.forEach { it.deleteRecursively() }
                HLog.d("DownloadManager", "已清除 PRIVATE 目录: ${privateDir.absolutePath}")
            }

            // 3. 删除公共目录 lkrd_test 下所有文件
            val publicDir = File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
                "lkrd_test"
            )
            if (publicDir.exists()) {
                publicDir.listFiles()?.forEach { it.deleteRecursively() }
                HLog.d("DownloadManager", "已清除 PUBLIC 目录: ${publicDir.absolutePath}")
            }

            // 4. 清除所有数据库记录
            dao.deleteAllTasks()
            // The count comes from the snapshot taken before deletion.
            HLog.d("DownloadManager", "环境切换：缓存清除完成，共清除 ${allTasks.size} 条记录")
        } catch (e: Exception) {
            HLog.e("DownloadManager", "环境切换清除缓存失败: ${e.message}")
        }
    }

    /**
     * 检查并删除过期的缓存文件
     * @return 已删除的任务 url 列表
     */
    suspend fun deleteExpiredCaches(): List<String> {
        // Collects the urls of removed tasks so callers can drop them from their own state; on an
        // outer failure, the urls deleted so far are still returned.
        val deletedUrls = mutableListOf<String>()
        try {
            val allTasks = dao.getAllTasks()
            val now = System.currentTimeMillis()
            // Int days times a Long constant, e.g. the default 7 gives 604,800,000 ms.
            val expirationMillis = CACHE_EXPIRATION_DAYS * ONE_DAY_MILLIS

            // Only COMPLETED rows can expire. The check below uses a strict '>', so a task at
            // exactly the limit survives this run.
            allTasks.filter { it.status == DownloadStatus.COMPLETED }.forEach { task ->
                // 补充旧数据的下载时间：如果下载时间为0，补充为当前时间
                val downloadTime = if (task.downloadTime > 0) {
                    task.downloadTime
                } else {
                    // 旧数据未记录时间，补充为当前时间，并更新到数据库
                    HLog.d("DownloadManager", "旧数据补充当前时间: ${task.fileName}")
                    // A row with downloadTime 0, such as one carried over by the 3→4 migration, is
                    // stamped with now. Its elapsed time is then 0, so it cannot expire in this
                    // run, and its expiry period starts from this check. A failed update is only
                    // logged, and now is still used for this pass.
                    try {
                        val updatedTask = task.copy(downloadTime = now)
                        dao.insertOrUpdate(updatedTask)
                    } catch (e: Exception) {
                        HLog.e("DownloadManager", "补充旧数据下载时间失败: ${task.fileName}")
                    }
                    now  // 使用当前时间作为参考
                }

                // 计算缓存时长
                val elapsedTime = now - downloadTime

                // 如果超过设定的过期天数，删除文件和记录
                if (elapsedTime > expirationMillis) {
                    // Each task has its own try, so one failure does not stop the rest; the row is
                    // deleted and its url reported even when the file was already missing.
                    try {
                        val file = File(task.filePath)
                        // 删除文件
                        if (file.exists() && file.delete()) {
                            HLog.d("DownloadManager", "已删除过期缓存文件: ${task.fileName}")
                        }
                        // 删除数据库记录
                        dao.deleteTask(task.url)
                        // 记录删除的 URL
                        deletedUrls.add(task.url)
                        HLog.d("DownloadManager", "已删除过期缓存记录: ${task.fileName}, 下载时间: ${task.downloadTime}")
                    } catch (e: Exception) {
                        HLog.e("DownloadManager", "删除过期缓存失败: ${task.fileName}")
                    }
                }
            }
        } catch (e: Exception) {
            HLog.e("DownloadManager", "检查过期缓存失败: ${e.message}")
        }
        return deletedUrls
    }

    /** 扫描目录中的文件，如果在数据库中缺失则补充记录 */
    suspend fun scanAndAddMissingFiles() {
        // Compares File objects built from stored paths with files found on disk; File equality
        // compares path strings, so the same file stored under a different path string counts as
        // unrecorded.
        try {
            val allTasks = dao.getAllTasks()
            val existingPaths = allTasks.map { File(it.filePath) }.toSet()

            // 扫描私有目录
            val privateDir = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES)
            if (privateDir != null && privateDir.exists()) {
                // Every non-".tmp" file in the private tree without a row gets a COMPLETED record,
                // with both sizes taken from the file length.
                privateDir.walk()
                    .filter { it.isFile && !it.name.endsWith(".tmp") }
                    .forEach { file ->
                        if (!existingPaths.contains(file)) {
                            HLog.d("DownloadManager", "发现缺失记录的文件: ${file.name}")
                            // 生成默认的数据库记录
                            val fileName = file.name
                                .removeSuffix(".encrypted")
                                .removeSuffix(".aes")
                                .removeSuffix(".mp4")
                                .removeSuffix(".m4v")
                                .removeSuffix(".mov")
                                .removeSuffix(".3gp")
                                .removeSuffix(".mkv")
                                .removeSuffix(".webm")

                            // The url is built as "file_" plus the name and modification time,
                            // because no download url is known for such a file. Example:
                            // "clip.mp4.aes" gets the display name "clip" through the suffix chain
                            // and isEncrypted true. Only a ".aes" ending sets that flag.
                            val task = DownloadTask(
                                url = "file_${file.name}_${file.lastModified()}",
                                requestUrl = "file_${file.name}_${file.lastModified()}",
                                fileName = fileName,
                                filePath = file.absolutePath,
                                totalSize = file.length(),
                                downloadedSize = file.length(),
                                status = DownloadStatus.COMPLETED,
                                isEncrypted = file.name.endsWith(".aes")
                            )
                            dao.insertOrUpdate(task)
                            HLog.d("DownloadManager", "已补充数据库记录: ${file.name}")
                        }
                    }
            }

            // 扫描公共目录
            val publicDir = File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
                "lkrd_test"
            )
            // Same as the private scan; the public tree is scanned whenever it exists, whatever
            // the current storage mode.
            if (publicDir.exists()) {
                publicDir.walk()
                    .filter { it.isFile && !it.name.endsWith(".tmp") }
                    .forEach { file ->
                        if (!existingPaths.contains(file)) {
                            HLog.d("DownloadManager", "发现缺失记录的文件(PUBLIC): ${file.name}")
                            val fileName = file.name
                                .removeSuffix(".encrypted")
                                .removeSuffix(".aes")
                                .removeSuffix(".mp4")
                                .removeSuffix(".m4v")
                                .removeSuffix(".mov")
                                .removeSuffix(".3gp")
                                .removeSuffix(".mkv")
                                .removeSuffix(".webm")

                            // The "public_file_" prefix keeps these keys apart from the private
                            // scan's "file_" keys.
                            val task = DownloadTask(
                                url = "public_file_${file.name}_${file.lastModified()}",
                                requestUrl = "public_file_${file.name}_${file.lastModified()}",
                                fileName = fileName,
                                filePath = file.absolutePath,
                                totalSize = file.length(),
                                downloadedSize = file.length(),
                                status = DownloadStatus.COMPLETED,
                                isEncrypted = file.name.endsWith(".aes")
                            )
                            dao.insertOrUpdate(task)
                            HLog.d("DownloadManager", "已补充数据库记录(PUBLIC): ${file.name}")
                        }
                    }
            }
        } catch (e: Exception) {
            HLog.e("DownloadManager", "扫描补充文件记录失败: ${e.message}")
        }
    }

    // Picks the unit from the base-1024 logarithm, e.g. 1536 gives log ≈ 1.06, so group 1 and "1.5
    // KB"; 5,000,000,000 gives group 3 and "4.7 GB". Zero and negative sizes print as "0 B".
    fun formatSize(size: Long): String {
        if (size <= 0) return "0 B"
        val units = arrayOf("B", "KB", "MB", "GB", "TB")
        val digitGroups = (log10(size.toDouble()) / log10(1024.0)).toInt()
        return "%.1f %s".format(size / 1024.0.pow(digitGroups.toDouble()), units[digitGroups])
    }
}
