/*
 * Exposes download tasks from a DownloadManager as LiveData and passes user actions on to it.
 * Three lists come from the same task flow: all tasks, unfinished tasks sorted by url, and
 * completed tasks whose file still exists on disk. Completed records whose file is missing are
 * deleted in the background. Storage text is rebuilt after a completion callback, after cancels,
 * and on direct calls; each rebuild first clears expired caches and scans for unrecorded files,
 * then posts "used|free" on the main thread. Clicks look up the task by its pure url and then
 * create it, resume it or only show a toast.
 */
package com.xh.lkrdstu.videocache.download

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope
import com.xh.common.log.HLog
import com.xh.common.util.ToastUtils
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.map

class DownloadViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Every flow, action and the completion listener in this class go through this one manager
     * object.
     */
    private val manager = DownloadManager.getInstance(application)

    /**
     * Assigning the listener replaces any listener the manager already held, so completion events
     * reach only the view model that assigned it last.
     */
    init {
        // 设置下载完成回调
        manager.onDownloadCompletedListener = {
            HLog.d("DownloadViewModel", "下载完成，准备刷新存储信息")
            updateStorageInfo()
        }
    }

    // --- 任务列表 ---
    // 1. 原始全量任务
    val allTasks = manager.getTasksFlow().asLiveData()


    /**
     * Keeps tasks in DOWNLOADING, PAUSED, QUEUED or FAILED, so COMPLETED and any other status drop
     * out. Sorting by url gives a stable order across emissions, for example urls "b" then "a" are
     * shown as "a", "b".
     */
    val downloadingTasks = manager.getTasksFlow()
        .map { dbList ->
            HLog.d("TRACE", "2. ViewModel: Room 发射了新列表, 数量=${dbList.size}")
            dbList.filter {
                it.status == DownloadStatus.DOWNLOADING ||
                        it.status == DownloadStatus.PAUSED ||
                        it.status == DownloadStatus.QUEUED ||
                        it.status == DownloadStatus.FAILED
            }.sortedBy { it.url } // 2. 按 url 排序
        }.asLiveData()

    // 3. 已完成任务：过滤临时文件和已不存在的文件
    val completedTasks = manager.getTasksFlow()
        .map { dbList ->
            dbList.filter {
                // Only COMPLETED tasks can pass; every other status reaches the final false. A
                // completed record whose path ends in ".tmp" is hidden without touching the disk.
                if (it.status == DownloadStatus.COMPLETED) {
                    // 过滤掉临时文件记录
                    if (it.filePath.endsWith(".tmp")) {
                        HLog.d("DownloadViewModel", "过滤临时文件记录: ${it.fileName}")
                        return@filter false
                    }

                    // 检查文件是否真实存在
                    val fileExists = try {
                        // An exception while checking counts as a missing file, so that record is
                        // hidden and deleted as well.
                        File(it.filePath).exists()
                    } catch (e: Exception) {
                        HLog.e("DownloadViewModel", "检查文件存在性失败: ${it.filePath}")
                        false
                    }

                    // 如果文件不存在，清理数据库记录
                    if (!fileExists) {
                        HLog.d("DownloadViewModel", "文件不存在，清理数据库记录: ${it.fileName}")
                        // The delete runs in its own coroutine, so the filter does not wait for it
                        // and the row is hidden from this emission at once. A later emission that
                        // arrives before the row is gone can launch another delete.
                        viewModelScope.launch(Dispatchers.IO) {
                            try {
                                manager.deleteTask(it.url)
                            } catch (e: Exception) {
                                HLog.e("DownloadViewModel", "清理数据库记录失败: ${it.fileName}")
                            }
                        }
                    }

                    return@filter fileExists
                }
                false
            }
        }.asLiveData()

    // 4. 空间信息
    private val _storageInfo = MutableLiveData<String>()
    /**
     * Holds "used|free", with both parts from manager.formatSize. It stays unset until
     * updateStorageInfo posts its first value.
     */
    val storageInfo: LiveData<String> = _storageInfo

    // --- 用户动作 ---
    fun onToggleDownload(task: DownloadTask) {
        // Runs on the caller's thread, unlike cancel, and does not refresh storage info.
        manager.toggleDownload(task)
    }

    fun onCancelDownload(task: DownloadTask) {
        viewModelScope.launch(Dispatchers.IO) {
            manager.cancelDownload(task)
            // updateStorageInfo starts its own coroutine, so this only schedules the refresh after
            // the cancel returns.
            updateStorageInfo()
        }
    }

    fun onBatchCancel(tasks: Set<DownloadTask>) {
        viewModelScope.launch(Dispatchers.IO) {
            manager.cancelDownloads(tasks.toList())
            updateStorageInfo()
        }
    }

    fun startNewDownload(url: String, name: String) {
        manager.createDownloadTask(url, name)
    }

    // 主动检查状态的方法
    fun checkTaskStatus(url: String, callback: (DownloadTask?) -> Unit) {
        viewModelScope.launch(Dispatchers.IO) {
            // The url is reduced with getPureUrl before lookup. The callback gets null when no
            // task matches and always runs on the main thread.
            val task = manager.getTaskByUrl(url.getPureUrl())
            withContext(Dispatchers.Main) {
                callback(task)
            }
        }
    }

    // 监听指定任务的状态
    fun observeTaskStatus(url: String): LiveData<DownloadTask?> {
        return manager.getTaskFlowByUrl(url.getPureUrl()).asLiveData()
    }

    //点击动作
    fun handleDownloadClick(fullUrl: String, name: String) {
        viewModelScope.launch(Dispatchers.IO) {
            // 使用 url 作为唯一标识进行查询
            val pureUrl = fullUrl.getPureUrl()
            // The lookup uses the pure url, but new tasks are created with the full url.
            val task = manager.getDao().getTaskByUrl(pureUrl)
            if (task == null) {
                manager.createDownloadTask(fullUrl, name)
            } else {
                when (task.status) {
                    DownloadStatus.DOWNLOADING -> {
                        // 正在下载 -> 提示
                        withContext(Dispatchers.Main) {
                            ToastUtils.showShort("该视频已经添加至正在缓存列表~")
                        }
                    }
                    DownloadStatus.PAUSED -> {
                        // 已暂停 -> 改为继续
                        onToggleDownload(task)
                    }
                    DownloadStatus.QUEUED -> {
                        // 排队中 -> 提示等待
                        withContext(Dispatchers.Main) {
                            ToastUtils.showShort("该视频任务已加入缓存队列，等待中~")
                        }
                    }
                    DownloadStatus.COMPLETED -> {
                        // 已完成 -> 提示
                        withContext(Dispatchers.Main) {
                            ToastUtils.showShort("该视频已经缓存完成~")
                        }
                    }
                    // A failed task is created again rather than toggled. Statuses not listed fall
                    // to the empty else and do nothing.
                    DownloadStatus.FAILED -> {
                        manager.createDownloadTask(fullUrl, name)
                    }
                    else -> { }
                }
            }
        }
    }

    fun updateStorageInfo() {
        viewModelScope.launch(Dispatchers.IO) {
            // 先清理过期缓存
            try {
                // Each cleanup step has its own try, so a failure in one still lets the scan and
                // the size calculation run.
                manager.deleteExpiredCaches()
            } catch (e: Exception) {
                HLog.e("DownloadViewModel", "清理过期缓存失败: ${e.message}")
            }

            // 扫描并补充遗漏的文件记录
            try {
                manager.scanAndAddMissingFiles()
            } catch (e: Exception) {
                HLog.e("DownloadViewModel", "扫描补充文件记录失败: ${e.message}")
            }
            
            // 然后更新存储信息
            val used = manager.getUsedSize()
            val free = manager.getFreeStorage()
            val usedFormatted = manager.formatSize(used)
            val freeFormatted = manager.formatSize(free)
            
            HLog.d("DownloadViewModel", "存储信息计算完成: used=$used($usedFormatted), free=$free($freeFormatted)")
            
            // LiveData.value may only be set on the main thread, which is why this switches from
            // IO.
            withContext(Dispatchers.Main) {
                HLog.d("DownloadViewModel", "设置 storageInfo: $usedFormatted|$freeFormatted")
                _storageInfo.value = "$usedFormatted|$freeFormatted"
            }
        }
    }

    companion object {
        @Volatile
        private var instance: DownloadViewModel? = null
        
        /**
         * The volatile field and the second null check inside synchronized let only one instance
         * be built when threads race. Later calls return it without taking the lock.
         */
        fun getInstance(application: Application): DownloadViewModel {
            return instance ?: synchronized(this) {
                instance ?: DownloadViewModel(application).also { instance = it }
            }
        }
    }
}
