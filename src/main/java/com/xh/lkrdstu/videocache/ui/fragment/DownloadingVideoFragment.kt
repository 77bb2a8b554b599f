/*
 * Shows a one-row summary of the download queue by observing the `downloadingTasks` LiveData of
 * `DownloadViewModel`. On each emission it writes the task count and hides the whole root view
 * when the list is empty. It then picks one task to show in detail: the first DOWNLOADING task,
 * otherwise the first PAUSED or QUEUED one. That task's name, percent progress and status text go
 * into views found in `initView`, and `setProgressBarState` switches the progress drawable between
 * the downloading and paused looks. Taps on the row go to the host through `onItemClick`.
 */
package com.xh.lkrdstu.videocache.ui.fragment

import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import com.xh.basecommon.utils.FileSizeUtil
import com.xh.common.base.BaseFragment
import com.xh.common.log.HLog
import com.xh.common.simple.ISimpleView
import com.xh.common.simple.SimplePresenter
import com.xh.lkrdstu.R
import com.xh.lkrdstu.videocache.download.DownloadStatus
import com.xh.lkrdstu.videocache.download.DownloadViewModel

/**
 * 正在下载列表Fragment
 * 继承自BaseFragment，并采用MVP设计
 */
class DownloadingVideoFragment : BaseFragment<ISimpleView, SimplePresenter>(), ISimpleView {

    // 点击事件回调
    var onItemClick: (() -> Unit)? = null

    // 统一的ViewModel实例
    private val viewModel: DownloadViewModel by lazy {
        // Fetched through `getInstance` with the Application rather than the activity;
        // `requireActivity()` throws if this lazy value is first read while the fragment is not
        // attached.
        DownloadViewModel.getInstance(requireActivity().application)
    }

    /**
     * These view references stay null until `initView` assigns them; the observer's `!!` on
     * `cacheProgressBar` relies on `initView` having run first.
     */
    private var tvTaskNum: AppCompatTextView? = null
    private var tvFirstTaskName: AppCompatTextView? = null
    private var tvDownloadMsg: AppCompatTextView? = null
    private var cacheProgressBar: ProgressBar? = null

    override fun layoutId(): Int {
        return R.layout.fragment_downloading_video // 提供布局文件
    }

    override fun initPresenter(): SimplePresenter {
        // 空的Presenter
        return SimplePresenter()
    }

    /**
     * Views are looked up before `observeViewModel` is called, so the first emission already has
     * views to write into.
     */
    override fun initView() {
        // 找到布局中的View并设置点击事件
        mRootView.findViewById<View>(R.id.ll_downloading_item).setOnClickListener {
            // Safe call, so a tap does nothing until the host sets `onItemClick`.
            onItemClick?.invoke()
        }

        tvTaskNum = mRootView.findViewById(R.id.tv_task_count)
        tvFirstTaskName = mRootView.findViewById(R.id.tv_title)
        tvDownloadMsg = mRootView.findViewById(R.id.tv_info)
        cacheProgressBar = mRootView.findViewById(R.id.progress_bar)

        // 开始观察ViewModel
        observeViewModel()
    }

    private fun observeViewModel() {
        // 统一处理和显示逻辑
        viewModel.downloadingTasks.observe(this) { tasks ->
            HLog.d("DownloadUI", "收到正在下载列表，数量: ${tasks.size}")

            tvTaskNum?.text = "${tasks.size}个内容"
            tvTaskNum?.visibility = View.VISIBLE

            // 根据是否有任务来决定自身是否可见
            this.mRootView.visibility = if (tasks.isEmpty()) View.GONE else View.VISIBLE

            // 优先显示下载中的任务，其次是已暂停或排队中的任务
            val activeTask = tasks.firstOrNull { it.status == DownloadStatus.DOWNLOADING }
                ?: tasks.firstOrNull { it.status == DownloadStatus.PAUSED || it.status == DownloadStatus.QUEUED }

            // Example: [QUEUED A, DOWNLOADING B] shows B, and [PAUSED A, QUEUED C] shows A. A
            // non-empty list with neither status leaves the row visible but falls to the reset
            // branch.
            if (activeTask != null) {
                // 使用统一的日志标签来追踪UI显示的任务
                HLog.d("DownloadUI", "当前优先级最高任务: ${activeTask.fileName}, 状态: ${activeTask.status}")

                // Progress is an integer percent, downloadedSize*100/totalSize, multiplied before
                // dividing. For example, 25 of 200 units gives 12, because integer division
                // truncates 12.5. A totalSize of 0 or less yields 0 instead of dividing by zero.
                tvFirstTaskName?.text = activeTask.fileName
                // 进度计算逻辑
                val progress = if (activeTask.totalSize > 0) (activeTask.downloadedSize * 100 / activeTask.totalSize).toInt() else 0

                // 状态判断逻辑
                if (activeTask.status == DownloadStatus.DOWNLOADING) {
                    val formattedDownloaded = FileSizeUtil.formatFileSize(activeTask.downloadedSize)
                    val formattedTotal = FileSizeUtil.formatFileSize(activeTask.totalSize)
                    tvDownloadMsg?.text = "缓存中：$formattedDownloaded / $formattedTotal"
                    cacheProgressBar?.progress = progress
                    setProgressBarState(cacheProgressBar!!, true)
                } else {
                    // Only PAUSED or QUEUED tasks reach this branch, so anything not PAUSED is
                    // labelled as queued.
                    val statusText = if (activeTask.status == DownloadStatus.PAUSED) "已暂停" else "排队中"
                    tvDownloadMsg?.text = statusText
                    cacheProgressBar?.progress = progress
                    setProgressBarState(cacheProgressBar!!, false)
                }
            } else {
                // 如果没有活动任务，则重置UI
                HLog.d("DownloadUI", "当前没有活跃的下载任务")
                // Clears the detail fields and empties the bar so no earlier task's name or
                // progress stays on screen.
                tvFirstTaskName?.text = ""
                tvDownloadMsg?.text = ""
                cacheProgressBar?.progress = 0
                setProgressBarState(cacheProgressBar!!, false)
            }
        }
    }

    private fun setProgressBarState(progressBar: ProgressBar, isDownloading: Boolean) {
        if (isDownloading) {
            progressBar.progressDrawable = ContextCompat.getDrawable(progressBar.context, R.drawable.progress_bar_horizontal_caching)
        } else {
            progressBar.progressDrawable = ContextCompat.getDrawable(progressBar.context, R.drawable.progress_bar_horizontal_pause)
        }
    }

    /**
     * This fragment reads no arguments.
     */
    override fun getBundleData() {
        // 无需接收参数，保持为空
    }
}
