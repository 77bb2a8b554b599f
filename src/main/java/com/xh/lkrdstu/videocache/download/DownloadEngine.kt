/*
 * Downloads a task's file over HTTP, resuming with a Range header from a .tmp file, and writes the
 * bytes encrypted with AES-CTR when that is the current encryption type, then renames the file and
 * records each status change through the DAO. startDownload launches runDownload on an IO scope,
 * and runDownload takes a permit from the shared three-permit semaphore and registers its Call in
 * activeCalls under the task url. Its finally removes that Call, releases the permit and fires the
 * completion listener. pauseDownload and cancelDownload cancel the Call and then poll until that
 * removal happens, so the download writes nothing to the record after they return. Under AES the
 * tmp file starts with an IV header, and keystream positions count plaintext bytes from the start
 * of the file, so a resumed write continues the same stream.
 */
package com.xh.lkrdstu.videocache.download

import android.content.Context
import com.xh.common.crypto.AesEncryptionStrategy
import com.xh.common.crypto.EncryptionManager
import com.xh.common.crypto.EncryptionType
import com.xh.common.log.HLog
import java.io.File
import java.io.IOException
import java.io.InterruptedIOException
import java.io.RandomAccessFile
import java.net.SocketTimeoutException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Semaphore
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * 执行实际的下载逻辑（带加密处理）
 * 使用内部协程作用域，在finally中执行worker唤醒
 */
private suspend fun CoroutineScope.runDownload(task: DownloadTask, engine: DownloadEngine) {
    // 使用并发控制信号量限制同时下载数
    val waitStartTime = System.currentTimeMillis()
    HLog.d("DownloadEngine", "【并发控制】${task.fileName} 尝试获取信号量, 可用许可=${DownloadEngine.downloadSemaphore.availablePermits()}, 当前活跃=${DownloadEngine.activeDownloadCount.get()}")
    // java.util.concurrent.Semaphore.acquire blocks the IO thread rather than suspending it. Every
    // exit below must decrement activeDownloadCount once and release once, or the engine loses a
    // slot for good.
    DownloadEngine.downloadSemaphore.acquire()
    val permitAcquiredTime = System.currentTimeMillis()
    val waitTime = permitAcquiredTime - waitStartTime
    val currentActive = DownloadEngine.activeDownloadCount.incrementAndGet()
    HLog.d("DownloadEngine", "【并发控制】${task.fileName} 获取信号量成功(等待${waitTime}ms), 当前活跃下载数=${currentActive}/3")

    // Only a trailing ".aes" is stripped, so "/v/a.mp4.aes" and "/v/a.mp4" both use
    // "/v/a.mp4.tmp".
    val destPath = task.filePath.removeSuffix(".aes")
    val tmpFile = File("$destPath.tmp")
    val encryptionType = EncryptionManager.getCurrentType()
    val inputSkipCount = if (encryptionType == EncryptionType.AES) AesEncryptionStrategy.IV_SIZE else 0
    // downloaded counts plaintext bytes, so under AES the header is taken off. With the 16-byte
    // header, a 1,040-byte tmp resumes at 1,024. An AES tmp shorter than the header keeps its raw
    // length.
    var downloaded = if (tmpFile.exists()) {
        val len = tmpFile.length()
        if (encryptionType == EncryptionType.AES && len >= AesEncryptionStrategy.IV_SIZE) len - AesEncryptionStrategy.IV_SIZE else len
    } else 0L

    HLog.d("DownloadEngine", "断点续传: ${task.fileName}, 加密类型=$encryptionType, 临时文件=${tmpFile.exists()}, 已下载=${downloaded}字节")

    // "bytes=N-" asks for everything from offset N, and a fresh start sends "bytes=0-".
    val request = try {
        Request.Builder()
            .url(task.requestUrl)
            .header("Range", "bytes=$downloaded-")
            .build()
    } catch (e: IllegalArgumentException) {
        // An invalid request URL fails the task and, like the finally below, gives back the
        // counter and the permit.
        HLog.e("DownloadEngine", "请求地址无效: ${e.message}, 文件: ${task.fileName}")
        engine.dao.insertOrUpdate(task.copy(status = DownloadStatus.FAILED))
        DownloadEngine.activeDownloadCount.decrementAndGet()
        DownloadEngine.downloadSemaphore.release()
        engine.notifyDownloadCompleted()
        return
    }
    HLog.d("DownloadEngine", "Range请求: ${task.fileName}, Range: bytes=$downloaded-")

    val call = DownloadEngine.getSharedClient().newCall(request)
    // 检查是否已存在活跃调用
    HLog.d("DownloadEngine", "检查活跃调用: ${task.fileName}, activeCalls=${DownloadEngine.activeCalls.size}, contains=${DownloadEngine.activeCalls.containsKey(task.url)}")
    // putIfAbsent lets only one run own a url. A second run cancels its own unexecuted call and
    // returns without touching the record.
    val existingCall = DownloadEngine.activeCalls.putIfAbsent(task.url, call)
    if (existingCall != null) {
        HLog.d("DownloadEngine", "发现已有活跃调用，取消当前: ${task.fileName}")
        call.cancel()
        // 注意：不更新数据库状态，保持原状态（不改变PAUSED状态）
        DownloadEngine.activeDownloadCount.decrementAndGet()
        DownloadEngine.downloadSemaphore.release()
        return
    }
    HLog.d("DownloadEngine", "活跃调用已添加: ${task.fileName}")

    var response: Response? = null
    try {
        // execute blocks this thread, and a cancel from stopCall makes it or a later read throw an
        // IOException, which the catches below handle.
        response = call.execute()
        HLog.d("DownloadEngine", "服务器响应: ${task.fileName}, code=${response.code}, isSuccessful=${response.isSuccessful}")
        if (!response.isSuccessful) {
            HLog.e("DownloadEngine", "服务器响应错误: ${response.code}, message=${response.message}")
            throw IOException("服务器响应错误: ${response.code}")
        }
        // A server that ignores Range answers a resume with 200 and the whole file, so the tmp
        // file starts over.
        if (downloaded > 0 && response.code == 200) {
            downloaded = 0L
            tmpFile.delete()
        }

        val body = try {
            response.body
        } catch (e: IllegalArgumentException) {
            HLog.e("DownloadEngine", "响应体格式错误: ${e.message}, 文件: ${task.fileName}")
            throw IOException("服务器响应格式错误: ${e.message}")
        } ?: throw IOException("响应体为空")
        val contentLength = body.contentLength()
        // Total = remaining body + bytes on disk. Resuming at 1,000 with Content-Length 9,000
        // gives 10,000. An unknown length (-1) gives 0, which selects the unknown-size branches
        // for progress and completeness.
        val finalTotalSize = if (contentLength != -1L) contentLength + downloaded else 0L

        HLog.d("DownloadEngine", "开始写入: ${task.fileName}, contentLength=$contentLength, finalTotalSize=$finalTotalSize, tmpFile=${tmpFile.absolutePath}")

        // 更新数据库状态
        var downloadingTask = task.copy(
            totalSize = finalTotalSize,
            downloadedSize = downloaded,
            status = DownloadStatus.DOWNLOADING
        )
        // The record turns DOWNLOADING before any byte is written, carrying the resume offset.
        engine.dao.insertOrUpdate(downloadingTask)

        var lastProgress = -1
        var paused = false

        // 准备 AES CTR 流式加密所用的 IV
        var iv: ByteArray? = null
        if (encryptionType == EncryptionType.AES && downloaded == 0L) {
            // 新文件：生成新 IV 用于加密
            iv = (EncryptionManager.getStrategy(EncryptionType.AES) as AesEncryptionStrategy).generateNewIV()
        } else if (encryptionType == EncryptionType.AES) {
            // 续传：从临时文件头部读取原 IV，保持与已写入部分的连续性
            val headerIV = ByteArray(AesEncryptionStrategy.IV_SIZE)
            // Reusing the stored IV keeps the already encrypted bytes and the new ones on one
            // keystream.
            RandomAccessFile(tmpFile, "r").use { it.readFully(headerIV) }
            iv = headerIV
        }

        // RandomAccessFile 用于写入
        RandomAccessFile(tmpFile, "rw").use { raf ->
            // 【关键】如果文件为空，在开头写入 IV（16字节）
            if (iv != null && downloaded == 0L) {
                raf.seek(0)
                raf.write(iv)
                HLog.d("DownloadEngine", "AES 写入 IV 头部: ${task.fileName}")
            }

            // 跳过 IV 头部，从已下载位置继续写入
            raf.seek(inputSkipCount + downloaded)

            val inputStream = try {
                body.byteStream()
            } catch (e: IllegalArgumentException) {
                HLog.e("DownloadEngine", "获取字节流失败: ${e.message}, 文件: ${task.fileName}")
                throw IOException("服务器响应格式错误: ${e.message}")
            }
            val readBuffer = ByteArray(8192)
            val counter = AtomicInteger(0)

            HLog.d("DownloadEngine", "进入读取循环: ${task.fileName}, 加密类型=$encryptionType")
            val firstReadStart = System.currentTimeMillis()
            var bytesRead = try {
                inputStream.read(readBuffer)
            } catch (e: IllegalArgumentException) {
                HLog.e("DownloadEngine", "首次读取失败: ${e.message}, 文件: ${task.fileName}")
                throw IOException("服务器响应格式错误: ${e.message}")
            }
            val firstReadCost = System.currentTimeMillis() - firstReadStart
            HLog.d("DownloadEngine", "首次读取完成: ${task.fileName}, bytesRead=$bytesRead, 耗时=${firstReadCost}ms")

            // 直接读取并写入（带流式加密）
            while (bytesRead != -1) {
                // Every 100th chunk the stored status is read. PAUSED breaks the loop and leaves
                // the tmp file for a later resume.
                if (counter.incrementAndGet() % 100 == 0) {
                    // 定期检查任务是否已被暂停
                    if (engine.dao.getTaskByUrl(task.url)?.status == DownloadStatus.PAUSED) {
                        HLog.d("DownloadEngine", "检测到暂停，退出循环: ${task.fileName}")
                        paused = true
                        break
                    }
                }

                // 流式加密写入
                when (encryptionType) {
                    // downloaded has not yet been advanced, so it is this chunk's plaintext
                    // offset, the same position a reader uses to decrypt it.
                    EncryptionType.AES -> engine.encryptAesCtr(readBuffer, 0, bytesRead, downloaded, iv ?: ByteArray(AesEncryptionStrategy.IV_SIZE), raf)
                    // 非 AES 加密时，直接写入
                    EncryptionType.NONE -> raf.write(readBuffer, 0, bytesRead)
                    else -> {}
                }

                downloaded += bytesRead

                val nextRead = try {
                    inputStream.read(readBuffer)
                } catch (e: IllegalArgumentException) {
                    HLog.e("DownloadEngine", "循环读取失败: ${e.message}, 文件: ${task.fileName}")
                    throw IOException("服务器响应格式错误: ${e.message}")
                }

                // 已知总大小时按百分比更新进度，否则每 1MB 更新一次
                if (finalTotalSize > 0L) {
                    // 5,000 of 10,000 gives 50. The record is written only when the whole
                    // percentage rises, so there are at most 101 such writes.
                    val progress = (100 * downloaded / finalTotalSize).toInt()
                    if (progress > lastProgress) {
                        lastProgress = progress
                        downloadingTask = downloadingTask.copy(downloadedSize = downloaded)
                        engine.dao.insertOrUpdate(downloadingTask)
                    }
                } else if (downloaded % 1048576L == 0L) {
                    downloadingTask = downloadingTask.copy(downloadedSize = downloaded)
                    engine.dao.insertOrUpdate(downloadingTask)
                }

                bytesRead = nextRead
            }
        }

        // 验证下载完整性
        val isComplete = if (finalTotalSize <= 0L) {
            // With no known size, the tmp file is complete when the stream ran to its end, not when a
            // pause broke off the loop.
            tmpFile.exists() && !paused
        } else {
            // The body length without the header is compared with the expected plaintext total;
            // CTR adds no padding, so a full download matches. A pause leaves it short, so the
            // record keeps its stored status.
            tmpFile.exists() && tmpFile.length() - inputSkipCount >= finalTotalSize
        }
        if (isComplete) {
            // 根据加密类型获取最终文件路径
            val finalEncryptionType = EncryptionManager.getCurrentType()
            // The final name follows the current encryption type. If renameTo fails, the tmp file
            // and the record stay as they are.
            val finalPath = EncryptionManager.getEncryptedPath(destPath)
            val finalFile = File(finalPath)

            if (tmpFile.renameTo(finalFile)) {
                // 加密已在写入时完成，只更新状态
                val completedTask = downloadingTask.copy(
                    filePath = finalPath,
                    downloadedSize = finalFile.length(),
                    status = DownloadStatus.COMPLETED,
                    isEncrypted = true,
                    encryptionType = finalEncryptionType,
                    downloadTime = System.currentTimeMillis()
                )
                engine.dao.insertOrUpdate(completedTask)
                HLog.d("DownloadEngine", "视频加密完成: ${finalFile.name}, 加密类型: $finalEncryptionType")
            }
        }
    } catch (e: SocketTimeoutException) {
        // A read or connect timeout is no cancel or pause: the task fails.
        HLog.e("DownloadEngine", "下载超时: ${e.message}, 文件: ${task.fileName}")
        // SocketTimeoutException extends InterruptedIOException, so it has to be caught first or a
        // timeout would be logged as a pause.
        engine.dao.insertOrUpdate(task.copy(status = DownloadStatus.FAILED))
    } catch (e: InterruptedIOException) {
        // 取消/暂停触发的中断在流式读写中很常见，视为正常结束，避免错误日志误报
        HLog.d("DownloadEngine", "下载被取消/暂停: ${task.fileName}")
    } catch (e: IOException) {
        // Cancel and pause are told apart by the message text: OkHttp's "Canceled" matches
        // "cancel". Any message containing "socket" or "closed" is also only logged, with no
        // status written.
        val msg = e.message ?: ""
        val lower = msg.lowercase()
        // 识别常见的取消/暂停场景：cancel/socket closed/stream reset 等
        val isCancelOrPause =
            lower.contains("cancel") ||
            lower.contains("closed") ||
            lower.contains("socket") ||
            lower.contains("streamreset")

        if (isCancelOrPause) {
            HLog.d("DownloadEngine", "下载被取消/暂停 (IOException): ${task.fileName}, ${lower}")
        } else {
            // 其他网络/IO错误，按失败处理
            HLog.e("DownloadEngine", "网络/IO 错误: ${e.message}, 文件: ${task.fileName}")
            val status = when {
                lower.contains("no space") || lower.contains("enospc") -> {
                    HLog.e("DownloadEngine", "磁盘空间不足")
                    DownloadStatus.FAILED
                }
                else -> DownloadStatus.FAILED
            }
            engine.dao.insertOrUpdate(task.copy(status = status))
        }
    } catch (e: Exception) {
        HLog.e("DownloadEngine", "未知错误: ${e.message}, 文件: ${task.fileName}")
        engine.dao.insertOrUpdate(task.copy(status = DownloadStatus.FAILED))
    } finally {
        // remove(url, call) drops the entry only if it is still this run's call, and stopCall
        // waits for exactly that. The listener runs last, so it sees the permit already free.
        response?.close()
        val removed = DownloadEngine.activeCalls.remove(task.url, call)
        val newActiveCount = DownloadEngine.activeDownloadCount.decrementAndGet()
        // release semaphore after work completes so others may start
        DownloadEngine.downloadSemaphore.release()
        HLog.d("DownloadEngine", "【并发控制】${task.fileName} 下载结束(活跃=${newActiveCount}/3), activeCalls移除=$removed, 可用许可=${DownloadEngine.downloadSemaphore.availablePermits()}")
        // 在finally中唤醒worker，确保信号量已释放
        engine.notifyDownloadCompleted()
    }
}

/**
 * 下载引擎：在 IO 协程里执行 runDownload，管理进行中的请求、删除任务及 AES-CTR 流式加密
 */
class DownloadEngine(private val context: Context, val dao: DownloadDao) {
    /**
     * SupervisorJob keeps one failing download from cancelling the other coroutines in the scope.
     */
    private val engineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var completionListener: (() -> Unit)? = null

    companion object {
        /** 引擎层同时下载的许可数（管理器另限 2 路） */
        val downloadSemaphore = Semaphore(3)
        val activeDownloadCount = AtomicInteger(0)
        /** url -> 进行中的请求 */
        val activeCalls = ConcurrentHashMap<String, Call>()
        /**
         * All downloads share this one client and its connection pool.
         */
        private val sharedClient = OkHttpClient()

        fun getSharedClient(): OkHttpClient = sharedClient
    }

    fun setDownloadCompletionListener(listener: () -> Unit) {
        completionListener = listener
    }

    fun notifyDownloadCompleted() {
        // runDownload calls this from its finally and from its bad-URL exit.
        completionListener?.invoke()
    }

    fun startDownload(task: DownloadTask) {
        // Returns at once, and all network work happens in the launched coroutine.
        engineScope.launch { runDownload(task, this@DownloadEngine) }
    }

    /** 取消请求：runDownload 把中断当作暂停，不写状态，由管理器写 PAUSED */
    suspend fun pauseDownload(url: String) {
        // No status is written here. The download exits without an error record, and the caller
        // sets PAUSED.
        stopCall(url)
    }

    /** 停止下载并删除 .tmp / 最终文件和记录 */
    suspend fun cancelDownload(url: String) {
        stopCall(url)
        dao.getTaskByUrl(url)?.let { task ->
            val base = EncryptionManager.getOriginalPath(task.filePath)
            listOf(task.filePath, "$base.tmp", EncryptionManager.getEncryptedPath(base)).forEach { File(it).delete() }
        }
        // The record is deleted even when no task was found.
        dao.deleteTask(url)
    }

    suspend fun cancelDownloads(tasks: List<DownloadTask>) {
        // Runs one cancel after another, and each waits for its own call to stop before the next
        // begins.
        tasks.forEach { cancelDownload(it.url) }
    }

    /** 取消请求并等 runDownload 收尾（finally 中移除），免得它之后再写回记录 */
    private suspend fun stopCall(url: String) {
        val call = activeCalls[url] ?: return
        call.cancel()
        // Compared by identity every 10 ms: a newer call registered under the same url also ends
        // the wait.
        while (activeCalls[url] === call) delay(10)
    }

    /**
     * AES-CTR 加密后写入 raf 当前位置。streamOffset 为明文偏移：计数块 = iv[0..7] + 大端块号，
     * 块内偏移 = streamOffset % 16，与 AesDecryptRandomAccessFile / AesDecryptInputStream 一致。
     */
    fun encryptAesCtr(buf: ByteArray, offset: Int, length: Int, streamOffset: Long, iv: ByteArray, raf: RandomAccessFile) {
        // Example: streamOffset 8,200 gives block 512 with offset 8, so the counter's last two
        // bytes become 0x02, 0x00.
        val blockNumber = streamOffset / 16
        val offsetInBlock = (streamOffset % 16).toInt()
        // copyOf keeps the first 8 IV bytes as the nonce, and the loop overwrites the low 8 with
        // the block number.
        val counterIv = iv.copyOf(AesEncryptionStrategy.IV_SIZE)
        for (i in 0 until 8) {
            counterIv[8 + i] = (blockNumber shr (7 - i) * 8).toByte()
        }
        val cipher = (EncryptionManager.getStrategy(EncryptionType.AES) as AesEncryptionStrategy).createEncryptionCipher(counterIv)
        // Encrypting zeros yields the raw keystream, and the first offsetInBlock bytes of it
        // belong to plaintext written earlier, so they are skipped.
        val keyStream = cipher.doFinal(ByteArray(offsetInBlock + length))
        val out = ByteArray(length) { i -> (buf[offset + i].toInt() xor keyStream[offsetInBlock + i].toInt()).toByte() }
        raf.write(out)
    }
}
