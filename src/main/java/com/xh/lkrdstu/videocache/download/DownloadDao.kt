/*
 * Room queries over download_tasks, addressing single rows by url. The Flow query emits a fresh
 * list on every table change, while the suspend queries return one-off snapshots.
 */
package com.xh.lkrdstu.videocache.download

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import kotlinx.coroutines.flow.Flow

@Dao
interface DownloadDao {
    /**
     * REPLACE overwrites a conflicting row, so callers use this both to insert a task and to
     * change its status.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertOrUpdate(task: DownloadTask)

    @Query("SELECT * FROM download_tasks")
    fun getAllTasksFlow(): Flow<List<DownloadTask>>

    @Query("SELECT * FROM download_tasks WHERE url = :url")
    suspend fun getTaskByUrl(url: String): DownloadTask?

    @Query("DELETE FROM download_tasks WHERE url = :url")
    suspend fun deleteTask(url: String)

    // 获取所有任务，挂起函数一次性返回列表
    @Query("SELECT * FROM download_tasks")
    suspend fun getAllTasks(): List<DownloadTask>

    @Query("DELETE FROM download_tasks WHERE url IN (:urls)")
    suspend fun deleteTasks(urls: List<String>) // 批量删除
    
    @Query("DELETE FROM download_tasks")
    suspend fun deleteAllTasks() // 清空所有任务
}
