/*
 * Shows the downloads still in progress by placing a DownloadingVideoListFragment in the base
 * download screen, with search and the caching container hidden. The activity's edit, select-all
 * and delete controls forward to the fragment. The fragment's three callbacks send edit mode,
 * selection state and list changes back to the activity's controls. initView must run first,
 * because the overrides read the lateinit fragment.
 */
package com.xh.lkrdstu.videocache.ui.activity

import android.view.View
import com.xh.common.simple.SimplePresenter
import com.xh.lkrdstu.R
import com.xh.lkrdstu.videocache.ui.fragment.DownloadingVideoListFragment

class DownloadingVideoActivity : BaseDownloadVideoActivity() {
    private lateinit var fragmentCachingVideo: DownloadingVideoListFragment
    override fun initPresenter(): SimplePresenter {
        return SimplePresenter()
    }

    override fun initView() {
        super.initView()
        tvTitle.text = "正在缓存"

        // 1. 初始化时隐藏搜索入口（缓存页面不需要搜索）
        btnSearch.visibility = View.GONE
        // 隐藏占位容器
        findViewById<View>(R.id.fragment_caching_video_container).visibility = View.GONE

        fragmentCachingVideo = DownloadingVideoListFragment()
        supportFragmentManager.beginTransaction()
            .add(R.id.fragment_cached_video_container, fragmentCachingVideo)
            .commitAllowingStateLoss()

        fragmentCachingVideo.apply {
            // Entering or leaving edit mode in the fragment also refreshes the storage info
            // through the view model.
            mToggleEditModeObserver = { isEdit ->
                this@DownloadingVideoActivity.toggleEditMode(isEdit)
                this@DownloadingVideoActivity.viewModel.updateStorageInfo()
            }
            mItemCheckStateObserver = { isAllSelect, hasSelect ->
                cbSelectAll.isChecked = isAllSelect
                tvDelete.isEnabled =
                    hasSelect
            }
            // Example: outside edit mode with three tasks the edit button shows; with an empty
            // list or in edit mode it hides.
            mTaskListChangeObserver = { list ->
                // 逻辑：非编辑模式 且 列表非空 -> 显示编辑按钮
                btnStartEdit.visibility =
                    if (!this@DownloadingVideoActivity.isEditMode && list.isNotEmpty()) View.VISIBLE else View.GONE

                // 存储信息一直显示
                tvStorageInfo.visibility = View.VISIBLE
            }
        }

    }

    override fun toggleEditMode(forceMode: Boolean?) {
        super.toggleEditMode(forceMode)
        // Passes isEditMode as the base call left it, not forceMode, so the fragment follows the
        // resolved state.
        fragmentCachingVideo.setEditMode(isEditMode)
    }

    override fun onSelectCheckBoxCheckedChange(isChecked: Boolean) {
        fragmentCachingVideo.onSelectCheckBoxCheckedChange(isChecked)
    }

    override fun confirmDeleteItems() {
        fragmentCachingVideo.confirmDeleteItems()
    }
}
