/*
 * Shows the list of completed downloads from a shared DownloadViewModel and lets a host screen
 * switch to edit mode, select items and delete them. initView finds the title and empty views and
 * then calls setupRecyclerViews. That method observes completedTasks and downloadingTasks, builds
 * the adapter and attaches it. The empty view appears only when both lists are empty, so each
 * observer reads the other LiveData's current value. The host talks to the fragment through three
 * public callback fields and through setEditMode, onSelectCheckBoxCheckedChange and
 * confirmDeleteItems.
 */
package com.xh.lkrdstu.videocache.ui.fragment

import android.content.Intent
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.DividerItemDecoration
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
import com.xh.lkrdstu.studesktop.ui.StuBannerVideoPreviewActivity
import com.xh.lkrdstu.videocache.adapter.VideoDownloadAdapter
import com.xh.lkrdstu.videocache.download.DownloadTask
import com.xh.lkrdstu.videocache.download.DownloadViewModel
import com.xh.xhcore.common.util.XHActivityUtil

/**
 * 已下载视频列表页面
 */
class DownloadedVideoListFragment: BaseFragment<ISimpleView,SimplePresenter>(),ISimpleView {

    override fun layoutId(): Int {
       return R.layout.fragment_downloaded_video_list
    }

    override fun initPresenter(): SimplePresenter {
       return  SimplePresenter()
    }

    override fun initView() {
        // Both views are assigned before setupRecyclerViews because its observers touch these
        // lateinit fields, and reading them before assignment throws.
        titleView = mRootView.findViewById<AppCompatTextView>(R.id.tv_head)
        emptyView = mRootView.findViewById<View>(R.id.empty_view)
        setupRecyclerViews()

    }

    override fun getBundleData() {
    }

    /**
     * Resolved on first use inside setupRecyclerViews; requireActivity throws if the fragment is
     * not attached at that point.
     */
    private val viewModel: DownloadViewModel by lazy {
        DownloadViewModel.getInstance(requireActivity().application)
    }
    /**
     * Callbacks set by the host; while one is null, that event simply goes unreported.
     */
    var mTaskListChangeObserver:((List<DownloadTask>)->Unit)?=null
    var mToggleEditModeObserver:((Boolean)->Unit)?=null
    /**
     * isCheckAll compares the selected count with the data size, so an empty list reports (true,
     * false).
     */
    var mItemCheckStateObserver:((isCheckAll:Boolean,isAnyChecked:Boolean)->Unit)?=null
    private var adapterCompleted: VideoDownloadAdapter?=null  // 下载完成 Adapter
    private lateinit var emptyView:View
    private lateinit var titleView:AppCompatTextView

    private fun setupRecyclerViews() {
        // Observe data changes
        viewModel.completedTasks.observe(this) { finished ->
            HLog.d("DownloadUI", "收到已下载列表，数量: ${finished.size}")
            // Uses ?. because the adapter is assigned only after these observers are registered; a
            // delivery before that updates no adapter but still sets the views.
            adapterCompleted?.updateData(finished)
            val isCompletedEmpty = finished.isEmpty()
            if (!isCompletedEmpty) {
                titleView.visibility= View.VISIBLE
            }else{
                titleView.visibility= View.GONE
            }
            // orEmpty counts a downloading list that was never set as empty. For example, no
            // completed tasks and a null downloading value shows the empty view.
            val isTaskEmpty = viewModel.downloadingTasks.value.orEmpty().isEmpty()
            if(isCompletedEmpty&&isTaskEmpty){
                emptyView.visibility=View.VISIBLE
            }else{
                emptyView.visibility=View.GONE
            }
            mTaskListChangeObserver?.invoke(finished)
        }

        viewModel.downloadingTasks.observe(this) { data ->
            HLog.d("DownloadUI", "正在下载任务数量: ${data.size}")
            // Same both-empty rule as the completed observer, seen from the other LiveData.
            val isCompletedEmpty= viewModel.completedTasks.value.orEmpty().isEmpty()
            val isTaskEmpty =data.isEmpty()
            if(isCompletedEmpty&&isTaskEmpty){
                emptyView.visibility=View.VISIBLE
            }else{
                emptyView.visibility=View.GONE
            }

        }

        // 下载完成列表
        adapterCompleted = VideoDownloadAdapter {pos,task ->
            adapterCompleted?.apply{
                // In edit mode a tap toggles that row's selection and reports the new state;
                // selecting 3 of 3 rows reports (true, true).
                if (isEditMode) {
                    setOnCheck(pos)
                    mItemCheckStateObserver?.invoke(
                        selectedItems.size == data.size,
                        selectedItems.isNotEmpty()
                    )
                } else {
                    // Outside edit mode, a tap opens the preview screen and passes the task's
                    // filePath under the "testUrl" extra.
                    val intent = Intent().apply{
                        putExtra("testUrl", task.filePath)
                    }
                    XHActivityUtil.startActivity(
                        this@DownloadedVideoListFragment,
                        StuBannerVideoPreviewActivity::class.java,
                        intent
                    )
                }
            }
        }
        // Set up RecyclerViews
        findViewById<RecyclerView>(R.id.recycler_view).also {
            it.addItemDecoration(
                RecyclerViewDivider.Builder(it.context)
                    .setOrientation(DividerItemDecoration.VERTICAL)
                    .setStyle(3)
                    .setMarginLeft(Utils.getDimension(R.dimen.dp_16))
                    .setMarginRight(Utils.getDimension(R.dimen.dp_16))
                    .setColorRes(R.color.color_E0E0E0)
                    .setSize(1f).build()
            )
            it.adapter = adapterCompleted
            it.layoutManager = LinearLayoutManager(it.context)
        }
    }
    /**
     * Only sets the adapter flag; no host callback is invoked here.
     */
    fun setEditMode(isEditMode:Boolean){
        adapterCompleted?.isEditMode = isEditMode
    }
    /**
     * Selects or clears every row, then reports the same (all checked, any checked) pair that row
     * taps report.
     */
    fun onSelectCheckBoxCheckedChange(isChecked:Boolean){
        adapterCompleted?.apply {
            if (isChecked) this.selectAll() else this.clearAllSelection()
            mItemCheckStateObserver?.invoke(
                selectedItems.size == data.size,
                selectedItems.isNotEmpty()
            )
        }
    }
    fun confirmDeleteItems(){
        adapterCompleted?.apply{
            // The count is read before removeSelectedItems runs, so the toast shows how many items
            // were selected at confirmation.
            val cnt = this.selectedItems.size
            // The removed tasks are passed to viewModel.onBatchCancel, which performs the actual
            // deletion.
            this.removeSelectedItems { selected ->
                viewModel.onBatchCancel(selected)   // 交给 ViewModel 处理删除
            }
            // 退出编辑态并给出提示
            this.isEditMode = false
            this@DownloadedVideoListFragment.setEditMode(false)
            // Tells the host that edit mode has ended.
            mToggleEditModeObserver?.invoke(false)
            ToastUtils.showShort("已删除 $cnt 个视频")
        }

    }


}
