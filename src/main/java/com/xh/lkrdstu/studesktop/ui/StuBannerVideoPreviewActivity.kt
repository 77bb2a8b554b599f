/*
 * Plays the path given in the "testUrl" extra using the base player's layout and behaviour. A
 * missing extra leaves playback not started.
 */
package com.xh.lkrdstu.studesktop.ui

import com.xh.lkrdstu.R

/**
 * 播放已缓存的视频：intent 的 "testUrl" 为本地文件路径（.aes 文件边解密边播放）
 */
class StuBannerVideoPreviewActivity : BaseVideoPlayerActivity() {

    override fun getLayoutResId() = R.layout.layout_video_player

    override fun initView() {
        super.initView()
        setTestUrl(intent.getStringExtra("testUrl"))
        initCourse(getTestUrl())
    }
}
