/*
 * Room row for one download, keyed by url, holding the local path, byte progress, status and
 * encryption details; new rows start QUEUED with zero sizes.
 */
package com.xh.lkrdstu.videocache.download

import androidx.room.Entity
import androidx.room.PrimaryKey

import com.xh.common.crypto.EncryptionType

@Entity(tableName = "download_tasks")
data class DownloadTask(
    @PrimaryKey val url: String,
    val requestUrl: String,
    val fileName: String,
    val filePath: String, // 本地存储的绝对路径
    var totalSize: Long = 0,
    var downloadedSize: Long = 0,
    var status: DownloadStatus = DownloadStatus.QUEUED,
    // 安全相关字段
    val isEncrypted: Boolean = false, // 标记该视频是否已加密存储
    // 加密类型，默认 AES
    val encryptionType: EncryptionType = EncryptionType.AES,
    // 下载时间戳
    val downloadTime: Long = 0L
)
