/*
 * Renders download tasks as list rows with a title, a size line and a progress bar styled per
 * status, and keeps an edit-mode multi-selection keyed by each task's url. New lists should arrive
 * through updateData, which diffs old and new by url and tags every changed row with a progress
 * payload. onBindViewHolder then sends those rows to updateProgressOnly instead of a full convert.
 * Selection lives in a set of urls kept apart from the data, so it survives list refreshes, and
 * selectedItems resolves it against whatever list is current. Row clicks go out through the
 * constructor callback with the row's position at click time.
 */
package com.xh.lkrdstu.videocache.adapter

import android.view.View
import android.widget.CheckBox
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.xh.lkrdstu.R
import com.xh.lkrdstu.videocache.download.DownloadStatus
import com.xh.lkrdstu.videocache.download.DownloadTask

/**
 * onTaskClick receives the adapter position read when the row is clicked and the task bound to
 * that row.
 */
class VideoDownloadAdapter(
    private val onTaskClick: (position: Int, task: DownloadTask) -> Unit
) : BaseQuickAdapter<DownloadTask, BaseViewHolder>(R.layout.item_video_task) {

    //编辑模式开关，变化时刷新页面
    var isEditMode = false
        set(value) {
            // Every visible row shows or hides its checkbox, so the whole list is rebound rather
            // than a single item.
            field = value
            notifyDataSetChanged()
        }

    /**
     * 安全的文件大小格式化函数，避免溢出
     */
    private fun formatFileSize(bytes: Long): String {
        // Zero and negative sizes print as "0 MB"; otherwise the bytes are divided as a Double, so
        // large files cannot overflow an integer, e.g. 1,572,864 bytes gives "1.5 MB".
        if (bytes <= 0) return "0 MB"
        val mb = bytes.toDouble() / (1024 * 1024)
        return String.format("%.1f MB", mb)
    }

    //使用PK记录选择过了的
    private val mSelectList = mutableSetOf<String>()

    /**
     * 处理item选择
     */
    fun setOnCheck(position: Int) {
        // Toggles the row's url in the selection and rebinds just that row so its checkbox
        // follows; the position must be valid for getItem.
        val item = getItem(position)
        if (mSelectList.contains(item.url)) {
            mSelectList.remove(item.url)
        } else {
            mSelectList.add(item.url)
        }
        notifyItemChanged(position)
    }

    /**
     * 获取选择的item
     */
    val selectedItems: Set<DownloadTask> get() {
        // Resolves the stored urls against the current list, so a selected url whose task has left
        // the list is not returned; each call builds a new set.
        return data.filter { mSelectList.contains(it.url) }.toSet()
    }

    /**
     * Full bind, used for first binds and for statuses updateProgressOnly does not handle; rows
     * are recycled, so every view state set here has to be set for each status.
     */
    override fun convert(holder: BaseViewHolder, item: DownloadTask) {
        val checkBox = holder.getView<CheckBox>(R.id.cb_select)
        val tvTitle = holder.getView<TextView>(R.id.tv_title)
        val titleInfo = holder.getView<TextView>(R.id.tv_info)
        val progressBar = holder.getView<ProgressBar>(R.id.progress_bar)
        tvTitle.text = item.fileName

        // 编辑模式下选中按钮显示和取消
        checkBox.visibility = if (isEditMode) View.VISIBLE else View.GONE
        // Checked state is restored from the url set on every bind, so a recycled row never keeps
        // another task's tick.
        checkBox.isChecked = mSelectList.contains(item.url)

        // The position is read when clicked rather than captured at bind time, so moves caused by
        // later diffs are reflected.
        holder.itemView.setOnClickListener {
            onTaskClick(holder.bindingAdapterPosition, item)
        }

        // 根据状态设置 UI
        progressBar.isIndeterminate = false
        // Each branch sets its own visibility, progress and text; because of the reset above,
        // DOWNLOADING with an unknown total is the only indeterminate case.
        when (item.status) {
            DownloadStatus.DOWNLOADING -> {
                progressBar.visibility = View.VISIBLE
                if (item.totalSize > 0) {
                    // The percent is computed in Long before narrowing, e.g. 31,457,280 of
                    // 125,829,120 bytes gives 3,145,728,000 / 125,829,120 = 25.
                    val progress = (item.downloadedSize * 100 / item.totalSize).toInt()
                    progressBar.progress = progress
                    titleInfo.text = "缓存中：${formatFileSize(item.downloadedSize)} / ${formatFileSize(item.totalSize)}"
                } else {
                    // 不确定进度条
                    progressBar.isIndeterminate = true
                    titleInfo.text = "缓存中：${formatFileSize(item.downloadedSize)}..."
                }
                progressBar.progressDrawable = ContextCompat.getDrawable(
                    progressBar.context,
                    R.drawable.progress_bar_horizontal_caching
                )
            }

            // Completed rows hide the bar and show only the total size.
            DownloadStatus.COMPLETED -> {
                progressBar.visibility = View.GONE
                titleInfo.text = formatFileSize(item.totalSize)
            }

            // Paused keeps the last percent, or 0 when the total is unknown, and switches to the
            // pause style.
            DownloadStatus.PAUSED -> {
                progressBar.visibility = View.VISIBLE
                val progress = if (item.totalSize > 0) {
                    (item.downloadedSize * 100 / item.totalSize).toInt()
                } else {
                    0
                }
                progressBar.progress = progress
                titleInfo.text = "已暂停：${formatFileSize(item.downloadedSize)} / ${formatFileSize(item.totalSize)}"

                // 设置为暂停状态的 drawable
                progressBar.progressDrawable = ContextCompat.getDrawable(
                    progressBar.context,
                    R.drawable.progress_bar_horizontal_pause
                )
            }

            // Failed rows reset the bar to 0 but still show the bytes already downloaded.
            DownloadStatus.FAILED -> {
                progressBar.visibility = View.VISIBLE
                progressBar.progress = 0
                titleInfo.text = "下载失败：${formatFileSize(item.downloadedSize)} / ${formatFileSize(item.totalSize)}"
                // 设置为暂停状态的 drawable（失败状态也用暂停样式）
                progressBar.progressDrawable = ContextCompat.getDrawable(
                    progressBar.context,
                    R.drawable.progress_bar_horizontal_pause
                )
            }

            // Queued rows always show "0 MB" downloaded, whatever downloadedSize holds.
            DownloadStatus.QUEUED -> {
                progressBar.visibility = View.VISIBLE
                progressBar.progress = 0
                titleInfo.text = "排队中：${formatFileSize(0)} / ${formatFileSize(item.totalSize)}"
                // 设置为暂停状态的 drawable
                progressBar.progressDrawable = ContextCompat.getDrawable(
                    progressBar.context,
                    R.drawable.progress_bar_horizontal_pause
                )
            }
        }
    }

    /**
     * 批量删除选中项
     */
    fun removeSelectedItems(onDeleteCallback: (Set<DownloadTask>) -> Unit) {
        // The list itself is not changed here. The callback receives the selected tasks, then the
        // selection is emptied, and rows disappear only when a new list is supplied, e.g. through
        // updateData. With nothing selected the callback is not called.
        val selectedItems = this.selectedItems
        if (selectedItems.isEmpty()) return
        onDeleteCallback(selectedItems)
        mSelectList.clear()
        notifyDataSetChanged()
    }

    /**
     * 全选所有项 - 选中当前列表中的所有项目
     */
    fun selectAll() {
        // Adds only tasks in the current list, merging with urls that were already chosen.
        data.forEach { task ->
            mSelectList.add(task.url)
        }
        notifyDataSetChanged()
    }

    /**
     * 清空所有选中状态 - 用于取消编辑模式时清空
     */
    fun clearAllSelection() {
        mSelectList.clear()
        notifyDataSetChanged()
    }

    /**
     * 局部更新优化：进度条只局部刷新 - 添加 PROGRESS_PAYLOAD 常量来优化 RecyclerView 的局部刷新
     */
    companion object {
        /**
         * Marker returned by updateData's getChangePayload and checked in onBindViewHolder.
         */
        private const val PROGRESS_PAYLOAD = "progress_payload"
    }

    /**
     * 重写 onBindViewHolder 以处理局部刷新
     */
    override fun onBindViewHolder(holder: BaseViewHolder, position: Int, payloads: MutableList<Any>) {
        // An empty payload list means a full bind through the base class, which ends in convert; a
        // non-empty list without PROGRESS_PAYLOAD updates nothing.
        if (payloads.isEmpty()) {
            // 全量刷新
            super.onBindViewHolder(holder, position, payloads)
        } else {
            // 局部刷新：只更新进度条和状态文本
            val item = getItem(position)
            if (payloads.contains(PROGRESS_PAYLOAD)) {
                updateProgressOnly(holder, item)
            }
        }
    }

    /**
     * 只更新进度条和缓存信息
     */
    private fun updateProgressOnly(holder: BaseViewHolder, item: DownloadTask) {
        val titleInfo = holder.getView<TextView>(R.id.tv_info)
        val progressBar = holder.getView<ProgressBar>(R.id.progress_bar)

        // Set before the branches, so the bar is indeterminate only for DOWNLOADING with an
        // unknown total and is cleared in every other case.
        progressBar.isIndeterminate = item.status == DownloadStatus.DOWNLOADING && item.totalSize <= 0
        // This path leaves the title, checkbox, click listener and bar visibility as they were;
        // statuses other than DOWNLOADING and PAUSED get a full convert instead.
        when (item.status) {
            DownloadStatus.DOWNLOADING -> {
                if (item.totalSize > 0) {
                    val progress = (item.downloadedSize * 100 / item.totalSize).toInt()
                    progressBar.progress = progress
                    titleInfo.text = "缓存中：${formatFileSize(item.downloadedSize)} / ${formatFileSize(item.totalSize)}"
                } else {
                    titleInfo.text = "缓存中：${formatFileSize(item.downloadedSize)}..."
                }
                progressBar.progressDrawable = ContextCompat.getDrawable(
                    progressBar.context,
                    R.drawable.progress_bar_horizontal_caching
                )
            }

            DownloadStatus.PAUSED -> {
                val progress = if (item.totalSize > 0) {
                    (item.downloadedSize * 100 / item.totalSize).toInt()
                } else {
                    0
                }
                progressBar.progress = progress
                titleInfo.text = "已暂停：${formatFileSize(item.downloadedSize)} / ${formatFileSize(item.totalSize)}"
                progressBar.progressDrawable = ContextCompat.getDrawable(
                    progressBar.context,
                    R.drawable.progress_bar_horizontal_pause
                )
            }

            else -> {
                // 其他状态不需要局部更新，直接调用 convert
                convert(holder, item)
            }
        }
    }

    /**
     * 优化数据更新：使用 DiffUtil 来高效更新 RecyclerView
     */
    fun updateData(newList: List<DownloadTask>) {
        // The old list is copied because data is replaced below before the diff result is
        // dispatched.
        val oldList = ArrayList(data)
        val diffCallback = object : DiffUtil.Callback() {

            override fun getOldListSize(): Int = oldList.size

            override fun getNewListSize(): Int = newList.size

            override fun areItemsTheSame(
                oldItemPosition: Int,
                newItemPosition: Int
            ): Boolean {
                // Rows match by url, the same key the selection set uses.
                return oldList[oldItemPosition].url == newList[newItemPosition].url
            }

            override fun areContentsTheSame(
                oldItemPosition: Int,
                newItemPosition: Int
            ): Boolean {
                // 比较整个对象
                val old = oldList[oldItemPosition]
                val new = newList[newItemPosition]
                // Whole-object equality, so any field change, including downloadedSize on every
                // progress tick, marks the row as changed.
                return old == new
            }

            // DiffUtil asks for a payload only for matched rows whose contents differ; returning
            // the marker routes every such row to updateProgressOnly.
            override fun getChangePayload(oldItemPosition: Int, newItemPosition: Int): Any? {
                // 返回变化的负载，用于局部刷新
                return PROGRESS_PAYLOAD
            }
        }

        // The diff is computed synchronously on the calling thread before data is swapped;
        // dispatching after the swap lets the notified rows read the new items.
        val diffResult = DiffUtil.calculateDiff(diffCallback)
        data.clear()
        data.addAll(newList)
        diffResult.dispatchUpdatesTo(this)
    }
}
