/*
 * Offline-cache list screen that stacks the in-progress and downloaded list fragments and connects
 * the base edit controls to the downloaded list. The downloaded fragment reports its list
 * contents, edit requests and selection state through callbacks set here. Select-all taps and
 * confirmed deletes are passed back to that fragment. Entering edit mode also hides the
 * in-progress list and the search button.
 */
package com.xh.lkrdstu.videocache.ui.activity

import android.content.Intent
import android.view.View
import androidx.core.view.isGone
import androidx.core.view.isVisible
import com.xh.lkrdstu.R
import com.xh.lkrdstu.videocache.ui.fragment.DownloadedVideoListFragment
import com.xh.lkrdstu.videocache.ui.fragment.DownloadingVideoFragment

/***
 * 切换编辑模式会影响以下部分的是否显示：
 *      1. 搜索按钮 处于编辑模式时隐藏。
 *      2. 正在缓存视频列表 处于编辑模式时隐藏。
 *      3. 已缓存视频列表 随之进入或退出编辑模式。
 */
class DownloadVideoListActivity : BaseDownloadVideoActivity() {

    private lateinit var fragmentCachingVideo: DownloadingVideoFragment
    private lateinit var fragmentCachedVideo: DownloadedVideoListFragment

    override fun initView() {
        super.initView()
        tvTitle.text = "离线缓存"
        fragmentCachingVideo = DownloadingVideoFragment()
        fragmentCachedVideo = DownloadedVideoListFragment()
        supportFragmentManager.beginTransaction()
            .add(R.id.fragment_caching_video_container, fragmentCachingVideo)
            .add(R.id.fragment_cached_video_container, fragmentCachedVideo)
            .commitAllowingStateLoss()

        // Fragment感知列表内容
        fragmentCachedVideo.mTaskListChangeObserver = {
            // 列表非空时显示进入编辑结构开关按钮
            btnStartEdit.isVisible = !isEditMode && it.isNotEmpty()
            tvStorageInfo.isVisible = !isEditMode
        }

        // Fragment监听指定编辑条目事件
        fragmentCachedVideo.mToggleEditModeObserver = {
            // 点击编辑条目时
            toggleEditMode(it)
            // 更新存储信息
            viewModel.updateStorageInfo()
        }

        // Fragment感知编辑条目的内容
        fragmentCachedVideo.mItemCheckStateObserver = { selectedAll, hasSelect ->
            cbSelectAll.isChecked = selectedAll
            tvDelete.isEnabled = hasSelect
        }

        viewModel.updateStorageInfo()

        // 点击正在缓存中的视频列表 -> 进入正在缓存列表
        fragmentCachingVideo.onItemClick = {
            startActivity(Intent(this, DownloadingVideoActivity::class.java))
        }

        btnSearch.setOnClickListener { startActivity(Intent(this, VideoSearchActivity::class.java)) }
    }

    override fun toggleEditMode(forceMode: Boolean?) {
        // super updates isEditMode first; the branch below reads the new value.
        super.toggleEditMode(forceMode)
        val container = findViewById<View>(R.id.fragment_caching_video_container)
        if (isEditMode) {
            container.isGone = true
            fragmentCachedVideo.setEditMode(true)
            btnSearch.isGone = true
        } else {
            container.isVisible = true
            fragmentCachedVideo.setEditMode(false)
            btnSearch.isVisible = true
        }
    }

    override fun onSelectCheckBoxCheckedChange(isChecked: Boolean) {
        fragmentCachedVideo.onSelectCheckBoxCheckedChange(isChecked)
    }

    override fun confirmDeleteItems() {
        fragmentCachedVideo.confirmDeleteItems()
    }
}
