/*
 * Lists every task from `downloadingTasks` in a RecyclerView and supports an edit mode for
 * selecting and deleting tasks. The host drives it through `setEditMode`,
 * `onSelectCheckBoxCheckedChange` and `confirmDeleteItems`. It hears back through three callbacks:
 * the new task list, the selection state (all selected and any selected), and edit mode being
 * switched off after a delete. A row tap outside edit mode toggles that task's download through
 * the ViewModel; inside edit mode it toggles the row's selection. Deletion removes the selected
 * rows from the adapter and hands the removed tasks to `onBatchCancel`.
 */
package com.xh.lkrdstu.videocache.ui.fragment

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jaeger.recyclerviewdivider.RecyclerViewDivider
import com.xh.common.base.BaseFragment
import com.xh.common.log.HLog
import com.xh.common.simple.ISimpleView
import com.xh.common.simple.SimplePresenter
import com.xh.common.util.ToastUtils
import com.xh.common.util.Utils
import com.xh.lkrdstu.R
import com.xh.lkrdstu.videocache.adapter.VideoDownloadAdapter
import com.xh.lkrdstu.videocache.download.DownloadTask
import com.xh.lkrdstu.videocache.download.DownloadViewModel

/**
 * 正在下载的视频列表界面
 * 1、显示正在缓存和缓存队列中的视频列表
 * 2、编辑模式
 * 3、删除功能
 * 4、多选：编辑模式下单击列表中的视频，即可放入批量删除队列中，或从队列中移出
 */
class DownloadingVideoListFragment(
) : BaseFragment<ISimpleView, SimplePresenter>(), ISimpleView {
    /**
     * Called with the full task list on every emission, after the adapter has been given the same
     * list.
     */
    var mTaskListChangeObserver: ((List<DownloadTask>) -> Unit)? = null // 任务列表变化观察者
    /**
     * isAll is true when the selected count equals the data size; isAnyChecked is true when at least one
     * item is selected.
     */
    var mItemCheckStateObserver:((isAll:Boolean,isAnyChecked:Boolean)->Unit)?=null // 视频列表项目选中状态改变的监听回调
    /**
     * This class only invokes it from `confirmDeleteItems`, always with false.
     */
    var mToggleEditModeObserver:((isEditMode:Boolean)->Unit)?=null // 视频列表项目编辑模式切换回调

    companion object {
        private const val TAG = "DownloadingVideoListFragment"
    }

    // 统一的ViewModel实例
    private val viewModel: DownloadViewModel by lazy {
        // Same lazy lookup as elsewhere; `requireActivity()` throws if first read while detached.
        DownloadViewModel.getInstance(requireActivity().application)
    }

    // 正在下载列表的Adapter
    private var adapterDownloading: VideoDownloadAdapter? = null


    override fun layoutId(): Int {
        return R.layout.fragment_downloading_video_list // 提供布局文件
    }

    override fun initPresenter(): SimplePresenter {
        // 空的Presenter
        return SimplePresenter()
    }

    /**
     * `setupRecyclerViews` registers the observer before the adapter is created. An emission
     * delivered in between would skip `updateData` because of the safe call, but
     * `mTaskListChangeObserver` would still receive it.
     */
    override fun initView() {
        setupRecyclerViews()
    }

    /**
     * 初始化 RecyclerView 和 Adapter，并设置观察者
     */
    private fun setupRecyclerViews() {
        // Fragment自己开始观察ViewModel
        viewModel.downloadingTasks.observe(this) { tasks ->
            HLog.d(TAG, "downloadingTasks: tasks.size=${tasks}")
            // 1. 提交最新的数据列表给Adapter
            adapterDownloading?.updateData(tasks)
            // 4. 通知任务列表变化
            mTaskListChangeObserver?.invoke(tasks)
        }

        // 定义列表项的点击行为
        adapterDownloading = VideoDownloadAdapter { position, task ->
            adapterDownloading?.let { adapter ->
                // 通过公开的属性 adapter.isEditMode 来判断当前模式
                if (adapter.isEditMode) {
                    // --- 编辑模式下的行为 ---
                    adapter.setOnCheck(position) // 调用Adapter的方法处理选择

                    // 通知是否全选以及是否有选中项
                    mItemCheckStateObserver?.invoke(adapter.selectedItems.size == adapter.data.size,adapter.selectedItems.isNotEmpty())
                } else {
                    // --- 非编辑模式下的行为 ---
                    viewModel.onToggleDownload(task)
                }
            }
        }

        // 2. 找到视图
        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)

        // 3. 为RecyclerView添加分割线
        val divider = RecyclerViewDivider.Builder(recyclerView.context)
            .setOrientation(RecyclerView.VERTICAL)
            .setStyle(3)
            .setMarginLeft(Utils.getDimension(R.dimen.dp_16))
            .setMarginRight(Utils.getDimension(R.dimen.dp_16))
            .setColorRes(R.color.color_E0E0E0) // 分割线颜色
            .setSize(1f) // 分割线大小
            .build()
        recyclerView.addItemDecoration(divider)

        // 4. 设置并配置RecyclerView
        recyclerView.adapter = adapterDownloading
        // A vertical LinearLayoutManager, matching the vertical orientation given to the divider.
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
    }

    override fun getBundleData() {
        // 无需接收参数，保持为空
    }

    /**
     * 设置编辑模式
     */
    fun setEditMode(isEditMode: Boolean) {
        // Only sets the adapter flag. Selections are not cleared and `mItemCheckStateObserver` is
        // not notified here.
        adapterDownloading?.isEditMode = isEditMode
    }

    /**
     * 全选checkbox选中状态改变触发事件
     */
    fun onSelectCheckBoxCheckedChange(isChecked:Boolean) {
        // 全选
        adapterDownloading?.apply {
            // The report afterwards is (selected == data size, any selected). For example,
            // selecting all of 5 gives (true, true) and clearing 5 gives (false, false). An empty
            // list that is cleared gives (true, false), since 0 equals 0.
            if (isChecked) {
                selectAll()
            } else {
                clearAllSelection()
            }

            // 通知是否全选以及是否有选中项
            mItemCheckStateObserver?.invoke(this.selectedItems.size==data.size,this.selectedItems.isNotEmpty())
        }
    }

    /**
     * 确认删除项目
     */
    fun confirmDeleteItems(){
        // If the adapter has not been created yet, nothing happens and no toast is shown.
        adapterDownloading?.let {
            // Captured before `removeSelectedItems` empties the selection, so the toast reports
            // how many rows were selected, e.g. 3.
            val selectedCount = it.selectedItems.size // 记录删除数量

            // 1. 从Adapter获取要删除的任务列表，并移除UI
            it.removeSelectedItems { tasksToRemove ->
                viewModel.onBatchCancel(tasksToRemove)
            }

            // 2. 通知Adapter退出编辑模式
            it.isEditMode = false

            // 3. 退出编辑模式
            setEditMode(false)
            // Tells the host edit mode has ended; `mItemCheckStateObserver` is not invoked on this
            // path.
            mToggleEditModeObserver?.invoke(false)

            // 4. 提供用户反馈
            ToastUtils.showShort("已删除 $selectedCount 个视频")
        }

    }

}
