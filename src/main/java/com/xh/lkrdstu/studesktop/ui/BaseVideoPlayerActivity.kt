/*
 * Plays one url on a TextureView through ExoPlayerController and keeps the play button, time text
 * and seek bar in step with it. Every transition runs in a fixed order. Starting play records a
 * new segment from the current position and resumes the preview timer. Pausing closes the segment
 * with isPause true and pauses the timer. A seek during playback closes the segment at the old
 * position and opens one at the new position. Completion closes the segment at the full duration.
 * The hooks are empty here, so subclasses decide what gets recorded. currentProgress is shared
 * state updated by progress ticks, seeks, restores and completion.
 */
package com.xh.lkrdstu.studesktop.ui

import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import com.xh.common.base.BaseActivity
import com.xh.common.simple.ISimpleView
import com.xh.common.simple.SimplePresenter
import com.xh.common.util.TimeUtil
import com.xh.lkrdstu.R
import com.xh.lkrdstu.studesktop.manager.ExoPlayerController
import com.xh.player.base.IPlayerPrepareListener
import com.xh.player.base.IPlayerProgressChangeListener

/**
 * 视频播放页基类：画面、播放/暂停、当前时间、进度条，播放器为 ExoPlayerController。
 * 子类在播放、暂停、拖动进度、离开页面时通过各 hook 记录与上报观看进度和时长。
 */
abstract class BaseVideoPlayerActivity : BaseActivity<ISimpleView, SimplePresenter>(), ISimpleView,
    IPlayerPrepareListener, IPlayerProgressChangeListener {

    /**
     * Public so that subclasses can read the views and the controller.
     */
    var playerTextureView: TextureView? = null
    var mCurrentPlayTimeTv: TextView? = null
    var mSeekBar: SeekBar? = null
    var mPlayerController: ExoPlayerController? = null

    /** 当前播放位置（毫秒） */
    var currentProgress = 0

    /** 当前这段预览计时的起点，0 表示还没开始计时 */
    var currentPreViewTime = 0L

    /** 播放地址：网络 URL 或本地文件路径 */
    @JvmField
    var testUrl: String? = null

    private var progressLayout: View? = null
    private var ivPlay: ImageView? = null
    /**
     * The page's own flag, set before the player confirms anything. The button, seek and onPause
     * logic branch on it, not on the player's state.
     */
    private var playing = false
    private var newMode = false
    private var stuCourseLibPreviewMp4 = false

    /** 准备完成后跳到的位置（毫秒） */
    private var recoverProgress = 0

    override fun initPresenter() = SimplePresenter()

    /**
     * Creates the controller before the surface listener is set, so an available texture can be
     * passed straight to it.
     */
    override fun initView() {
        playerTextureView = findViewById(R.id.player_texture_view)
        mCurrentPlayTimeTv = findViewById(R.id.tv_current_time)
        mSeekBar = findViewById(R.id.seek_bar)
        progressLayout = findViewById(R.id.ll_progress)
        ivPlay = findViewById(R.id.iv_play)
        // This page receives both the prepare callback and the progress callback.
        mPlayerController = ExoPlayerController(this).apply {
            setPlayerPrepareCallBack(this@BaseVideoPlayerActivity)
            setPlayerProgressChangeCallBack(this@BaseVideoPlayerActivity)
        }
        playerTextureView!!.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
                mPlayerController?.setSurface(Surface(surface))
            }

            override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {}

            // Returning true tells TextureView to release the SurfaceTexture itself.
            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture) = true

            override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
        }
        // Toggles according to the local playing flag.
        ivPlay!!.setOnClickListener {
            if (playing) pausePlay() else startPlay()
        }
        mSeekBar!!.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {}

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            // Seeks only when the thumb is released, so dragging alone does not move playback. The
            // bar's progress is in milliseconds because its max is set to the duration.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                seekTo(seekBar.progress)
            }
        })
    }

    fun getTestUrl(): String? = testUrl

    fun setTestUrl(url: String?) {
        testUrl = url
    }

    fun isNewMode() = newMode

    fun setNewMode(newMode: Boolean) {
        this.newMode = newMode
    }

    fun isStuCourseLibPreviewMp4() = stuCourseLibPreviewMp4

    fun setStuCourseLibPreviewMp4(stuCourseLibPreviewMp4: Boolean) {
        this.stuCourseLibPreviewMp4 = stuCourseLibPreviewMp4
    }

    /**
     * Must be set before preparation completes. onPrepareComplete uses it once and resets it to 0.
     */
    fun setRecoverProgress(progress: Int) {
        recoverProgress = progress
    }

    /** 进度栏在准备完成后显示 */
    fun isProgressLayoutShow() = progressLayout?.visibility == View.VISIBLE

    /** 开始播放 url（准备完成后自动播放） */
    fun initCourse(url: String?) {
        // A null or empty url leaves the page not playing, and no prepare callback follows.
        if (url.isNullOrEmpty()) {
            return
        }
        // Marked as playing before preparing, so onPrepareComplete starts the restore and opens a
        // segment.
        setPlaying(true)
        mPlayerController!!.initCourse(url)
    }

    override fun onPrepareComplete() {
        val controller = mPlayerController ?: return
        progressLayout?.visibility = View.VISIBLE
        // Makes the seek bar's max equal the duration in milliseconds, so bar progress and
        // playback position share one unit.
        mSeekBar?.max = controller.duration
        // Only a positive restore point causes a seek. For example, with recoverProgress 30000,
        // playback starts at 30 s when playing and only moves there when paused.
        if (recoverProgress > 0) {
            if (playing) controller.startPlayer(recoverProgress) else controller.pausePlayer(recoverProgress)
            currentProgress = recoverProgress
            // Reset so that a later prepare does not jump back to this point again.
            recoverProgress = 0
        }
        // The segment start is read from the player after the seek, so it includes the restored
        // position.
        if (playing) {
            startRecordCwpProgress(position())
        }
    }

    override fun onProgressChange(currentProgress: Int) {
        // Each tick updates the shared position that subclasses read.
        this.currentProgress = currentProgress
        mCurrentPlayTimeTv!!.text = TimeUtil.getGapTime(currentProgress)
        mSeekBar!!.progress = currentProgress
    }

    override fun onPlayComplete() {
        // On completion the progress is set to the full duration. The segment is then closed there
        // with isPause false, and the preview timer is paused.
        val duration = mPlayerController!!.duration
        currentProgress = duration
        setPlaying(false)
        reportStuCwpProgress(duration, false)
        pauseStuCourseLibPreViewTime()
    }

    /** 开始一段观看记录，progress 为起点 */
    open fun startRecordCwpProgress(progress: Int) {}

    /** 上报观看时长（毫秒） */
    open fun uploadPreviewTime(time: Long) {}

    /** 一段观看记录在 endProgress 结束（暂停、拖动、播完） */
    open fun reportStuCwpProgress(endProgress: Int, isPause: Boolean) {}

    /** 继续播放时恢复预览计时 */
    open fun resumeStuCourseLibPreViewTime() {}

    /** 暂停时停止预览计时 */
    open fun pauseStuCourseLibPreViewTime() {}

    /** 离开页面时停止预览计时 */
    open fun exitStuCourseLibPreViewTime() {}

    /**
     * Narrows the player's Long position to Int, matching the Int progress values used throughout
     * this class.
     */
    private fun position() = mPlayerController!!.currentPosition.toInt()

    /**
     * Updates the flag, the icon and the accessibility text together, so all three always agree.
     */
    private fun setPlaying(playing: Boolean) {
        this.playing = playing
        ivPlay?.setImageResource(if (playing) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play)
        ivPlay?.contentDescription = if (playing) "暂停" else "播放"
    }

    /**
     * The player starts before the hooks run, so the segment opens at the position read after
     * starting.
     */
    private fun startPlay() {
        mPlayerController!!.startPlayer()
        setPlaying(true)
        startRecordCwpProgress(position())
        resumeStuCourseLibPreViewTime()
    }

    /**
     * Closes the running segment at the current position with isPause true.
     */
    private fun pausePlay() {
        mPlayerController!!.pausePlayer()
        setPlaying(false)
        reportStuCwpProgress(position(), true)
        pauseStuCourseLibPreViewTime()
    }

    /**
     * While playing, seeking from 10000 to 60000 closes the segment at 10000 and opens one at
     * 60000. While paused, the player only moves and nothing is reported.
     */
    private fun seekTo(progress: Int) {
        val controller = mPlayerController ?: return
        if (playing) {
            reportStuCwpProgress(position(), false)
            controller.startPlayer(progress)
            startRecordCwpProgress(progress)
        } else {
            controller.pausePlayer(progress)
        }
        currentProgress = progress
    }

    /**
     * Leaving the page during playback goes through pausePlay, so the segment is reported as a
     * pause.
     */
    override fun onPause() {
        super.onPause()
        // 离开页面即暂停
        if (playing) {
            pausePlay()
        }
    }

    /**
     * Stops the preview timer before the player is released.
     */
    override fun onDestroy() {
        exitStuCourseLibPreViewTime()
        mPlayerController?.release()
        playerTextureView = null
        super.onDestroy()
    }

    /**
     * DELAY_TIME works out to 5 × 60 × 1000 = 300000 ms.
     */
    companion object {
        /** 预览时长每 5 分钟上报一次 */
        const val DELAY_TIME = 5 * 60 * 1000L
    }
}
