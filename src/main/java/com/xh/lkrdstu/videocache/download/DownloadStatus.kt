/*
 * Lifecycle states of a download, stored in each DownloadTask row.
 */
package com.xh.lkrdstu.videocache.download

enum class DownloadStatus { QUEUED, DOWNLOADING, PAUSED, COMPLETED, FAILED }
