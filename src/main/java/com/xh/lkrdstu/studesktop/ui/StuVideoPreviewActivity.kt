/*
 * Plays one video for preview in either of two modes chosen by intent extras: a lesson material
 * described by MaterialInfoDTO, or a course-library item described by RecommendationBean. In
 * material mode it resumes from the saved viewedPoint, reports watched segments and viewing time,
 * and reports task finish. In course-library mode it reports only preview time. A repeating timer,
 * stopped and restarted by the pause/resume/exit hooks, sends elapsed time every DELAY_TIME. A
 * cache drawer shows download state and storage for the network URL, and a completed local
 * download replaces the network source once the async lookup returns.
 */
package com.xh.lkrdstu.studesktop.ui

import android.graphics.Color
import android.os.Parcelable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.View
import android.view.WindowManager
import androidx.lifecycle.ViewModelProvider
import com.xh.common.log.HLog
import com.xh.common.util.GsonUtil
import com.xh.common.util.TimeUtil
import com.xh.common.util.ToastUtils
import com.xh.lkrdstu.R
import com.xh.lkrdstu.StuFeatureConfig
import com.xh.lkrdstu.bean.RecommendationBean
import com.xh.lkrdstu.req.TaskProgressReqManager
import com.xh.lkrdstu.studesktop.bean.MaterialInfoDTO
import com.xh.lkrdstu.studesktop.bean.StuCwpActionDetail
import com.xh.lkrdstu.studesktop.bean.UploadNowProgressBean
import com.xh.lkrdstu.studesktop.model.StuVideoPreviewViewModel
import com.xh.lkrdstu.videocache.download.DownloadStatus
import com.xh.lkrdstu.videocache.download.DownloadViewModel
import com.xh.lkrdstu.videocache.download.getPureUrl
import com.xh.lkrdstu.videocache.manager.VideoDownloadDrawerManager
import java.io.File

/**
 * 预览页面
 */
class StuVideoPreviewActivity : BaseVideoPlayerActivity() {
    /**
     * Set only in material mode. The reporting methods dereference it with !!, so they are reached
     * only outside course-library preview.
     */
    private var mMaterialInfoDTO: MaterialInfoDTO? = null
    /**
     * Set only in course-library mode and passed to every preview-time report.
     */
    private var mRecommendationBean: RecommendationBean? = null
    /**
     * Holds the start of the current watch segment. reportStuCwpProgress copies it before adding
     * end data, so this start survives each report.
     */
    private val progressDetail = StuCwpActionDetail()
    
    // 下载相关的ViewModel
    private val downloadViewModel by lazy {
        DownloadViewModel.getInstance(application)
    }
    
    // 缓存抽屉管理器
    private lateinit var drawerManager: VideoDownloadDrawerManager

    override fun getLayoutResId(): Int {
        return R.layout.activity_stu_video_view_layout_download
    }

    private val viewModel by lazy {
        ViewModelProvider(this).get(StuVideoPreviewViewModel::class.java)
    }

    /**
     * Posted 2000 ms after prepare. In old mode, staying on the page for two seconds counts as
     * finishing the task. New mode instead reports finish at the end of playback.
     */
    private val runnable = object : Runnable {
        override fun run() {
            if (playerTextureView == null){
                return
            }
            // 不是课程库预览且不是新模式时，上报任务完成
            if (!isStuCourseLibPreviewMp4() && !isNewMode()) {
                viewModel.reportTaskFinish(
                    mMaterialInfoDTO!!.getLessonMaterialId(),
                    mMaterialInfoDTO!!.getCourseNo(),
                    mMaterialInfoDTO!!.resourceId
                )
            }
        }
    }

    override fun onProgressChange(currentProgress: Int) {
        this.currentProgress = currentProgress
        mCurrentPlayTimeTv!!.text = TimeUtil.getGapTime(currentProgress)
        mSeekBar!!.progress = currentProgress
        // Uses exact equality with duration, so this fires only when a progress tick lands exactly
        // on the end. onPlayComplete also reports finish in new mode, so the report can be sent
        // twice.
        if (currentProgress == mPlayerController!!.duration && isNewMode()){
            viewModel.reportTaskFinish(
                mMaterialInfoDTO!!.getLessonMaterialId(),
                mMaterialInfoDTO!!.getCourseNo(),
                mMaterialInfoDTO!!.resourceId
            )
        }
    }

    override fun initView() {
        super.initView()
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        if (intent != null) {
            // Read first, because the finish logic in the runnables and onPlayComplete branches on
            // it.
            setNewMode(intent.getBooleanExtra("newMode", false))
            val serializable =
                intent.getSerializableExtra("MaterialInfoDTO")
            intent.getStringExtra("courseName")
            val recommendationBean = intent.getParcelableExtra<Parcelable>("RecommendationBean")
            val testUrlExtra = intent.getStringExtra("testUrl")
            setTestUrl(testUrlExtra)
            setStuCourseLibPreviewMp4(
                intent.getBooleanExtra(
                    "isStuCourseLibPreviewMp4",
                    false
                )
            )
            HLog.d(
                TAG,
                "mp4播放页面开启，materialInfoDTO = $serializable , isStuCourseLibPreviewMp4 = ${isStuCourseLibPreviewMp4()} ,recommendationBean = $recommendationBean "
            )
            // && binds tighter than ||. The page closes if material mode has no DTO, or if
            // course-library mode has no bean.
            if (serializable == null && !isStuCourseLibPreviewMp4() || (isStuCourseLibPreviewMp4() && recommendationBean == null)) {
                ToastUtils.showShort("传递参数错误")
                finish()
                return
            }
            if (!isStuCourseLibPreviewMp4()) {
                mMaterialInfoDTO = serializable as MaterialInfoDTO?
                mMaterialInfoDTO?.viewedPoint?.let {
                    // viewedPoint is the JSON written by getUploadNowProgressBean. If parsing
                    // yields null, playback resumes from 0.
                    val uploadNowProgressBean = GsonUtil.fromJson(
                        UploadNowProgressBean::class.java,
                        mMaterialInfoDTO!!.viewedPoint
                    )
                    val currPosition = uploadNowProgressBean?.currProgress ?: 0 // 直接使用安全调用
                    setRecoverProgress(currPosition)
                }
            } else {
                (recommendationBean as RecommendationBean?)?.let { bean ->
                    mRecommendationBean = bean
                    // Reported once, when the page opens, before any playback time is counted.
                    TaskProgressReqManager.reportPreViewed(bean)
                }
            }
        }

        // 检查是否有本地文件，优先使用
        checkAndUseLocalFile()
        
        // Starts with the network URL. The local-file lookup above completes later and may call
        // initCourse again.
        initCourse(getTestUrl())
        // 获取视频名称
        val videoName = if (isStuCourseLibPreviewMp4()) {
            mRecommendationBean?.name
        } else {
            mMaterialInfoDTO?.getMaterialName()
        } ?: "未知视频"
        
        drawerManager = VideoDownloadDrawerManager(this, videoName)
        val ivCache = findViewById<View>(R.id.iv_cache)
        // Without cache permission the button is hidden, so the drawer can only be opened through
        // this listener.
        ivCache.visibility = if (StuFeatureConfig.hasCachePermission) View.VISIBLE else View.GONE
        // 设置缓存按钮点击事件
        ivCache.setOnClickListener {
            Log.d(TAG, "initView: testUrl=$testUrl")
            // 首先检查当前任务的缓存状态
            downloadViewModel.checkTaskStatus(testUrl ?: "") { task ->
                // 打开抽屉
                drawerManager.open(task)
                // 更新存储空间信息
                downloadViewModel.updateStorageInfo()
            }
        }
        // An empty string is sent when there is no URL. The video name falls back to "未知视频".
        drawerManager.onStartDownloadObserver = {
            downloadViewModel.handleDownloadClick(getTestUrl() ?: "", videoName)
        }
        // 监听正在进行的下载任务
        downloadViewModel.allTasks.observe(this) { tasks ->
            // 更新抽屉管理器中的下载任务信息
            tasks.firstOrNull { it.requestUrl == getTestUrl() }?.let { task ->
                drawerManager.updateDownloadingTasks(task)
            }
        }
        // Expects "used|available". For example, "1.2GB|30GB" is shown as "已使用：1.2GB / 剩余：30GB"
        // with both values in black.
        downloadViewModel.storageInfo.observe(this) {
            if (it == null){
                return@observe
            }
            val splitStorageInfo = it.split("|")
            val usedSpaceText = splitStorageInfo[0]
            val availableSpaceText = splitStorageInfo[1]
            val storageInfo = SpannableStringBuilder()
            // 添加已使用空间
            storageInfo.append("已使用：")
            val usedStart = storageInfo.length
            storageInfo.append(usedSpaceText)
            // Starts at the length measured before the append, so only the value is colored and
            // the label is not.
            storageInfo.setSpan(
                ForegroundColorSpan(Color.BLACK),
                usedStart,
                storageInfo.length,
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE
            )

            // 添加剩余空间
            storageInfo.append(" / 剩余：")
            val availableStart = storageInfo.length
            storageInfo.append(availableSpaceText)
            storageInfo.setSpan(
                ForegroundColorSpan(Color.BLACK),
                availableStart,
                storageInfo.length,
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE
            )
            // The drawer receives an immutable copy of the builder.
            val spannedStorageInfo = SpannedString(storageInfo)
            drawerManager.updateStorageInfo(spannedStorageInfo)
        }
    }

    override fun startRecordCwpProgress(progress: Int) {
        // Status 1 marks a segment start at this position.
        progressDetail.setCurrentStatus(1, progress)
    }

    override fun uploadPreviewTime(time: Long) {
        viewModel.reportViewedTimeAndPlaybackTime(
            mMaterialInfoDTO!!.getLessonMaterialId(),
            mMaterialInfoDTO!!.getCourseNo(),
            mMaterialInfoDTO!!.getResourceId(),
            time,
            getUploadNowProgressBean()
        )
    }

    /**
     * Returns "" at the end of playback, so a finished video is not resumed at its end. For
     * example, duration 60000 and progress 15000 are saved as a bean holding those two values.
     */
    private fun getUploadNowProgressBean(): String {
        val duration = mPlayerController!!.duration
        if (currentProgress == duration)
        {
            HLog.d(TAG, "saveProgress: 保存当前播放进度 播放结束，不保存")
            return ""
        }
        HLog.d(TAG,
            "saveProgress: 保存当前播放进度 currentPosition=$currentProgress, duration=$duration")
        val uploadNowProgressBean = UploadNowProgressBean(duration, currentProgress)
        return GsonUtil.toJsonStr(uploadNowProgressBean)
    }

    override fun reportStuCwpProgress(endProgress: Int, isPause: Boolean) {
        // 课程库预览不上报观看进度
        if (isStuCourseLibPreviewMp4()) {
            return
        }
        val end = StuCwpActionDetail()
        end.copyData(progressDetail)
        end.setEndTime(endProgress)
        end.setPause(isPause)
        // Total is 0 when there is no controller.
        end.setTotalTime(if (mPlayerController != null) mPlayerController!!.duration else 0)
        // Empty or backward segments are dropped; for example, start 3000 and end 3000 sends
        // nothing.
        if (end.getEndTime() <= end.getStartTime()) {
            return
        }
        val strDetail =
            GsonUtil.toJsonStr(end)
        viewModel.reportViewedProgress(
            mMaterialInfoDTO!!.getLessonMaterialId(),
            mMaterialInfoDTO!!.getCourseNo(),
            mMaterialInfoDTO!!.getResourceId(),
            strDetail
        )
    }


    override fun onPrepareComplete() {
        super.onPrepareComplete()
        // Posting on the view ties the callback to playerTextureView, which the runnable checks.
        playerTextureView?.postDelayed(runnable, 2000)
        checkStuCourseLibPreViewTime()
    }

    private fun checkStuCourseLibPreViewTime() {
        if (isStuCourseLibPreviewMp4()) {
            // The first report on prepare is a fixed 5000 ms. After that, each tick of
            // previewMp4TimeRunnable reports a fixed DELAY_TIME (300000 ms).
            viewModel.reportPreViewedTime(mRecommendationBean!!, 5 * 1000)
        } else {
            uploadPreviewTime(5 * 1000)
        }
        // Sets the baseline that pauseStuCourseLibPreViewTime subtracts from. Before this point it
        // is 0, and pause treats that as "timer never started".
        currentPreViewTime = System.currentTimeMillis()
        if (playerTextureView != null) {
            playerTextureView!!.postDelayed(previewMp4TimeRunnable, DELAY_TIME)
        }
    }

    override fun onPlayComplete() {
        super.onPlayComplete()
        if (isNewMode()) {
            viewModel.reportTaskFinish(
                mMaterialInfoDTO!!.getLessonMaterialId(),
                mMaterialInfoDTO!!.getCourseNo(),
                mMaterialInfoDTO!!.getResourceId()
            )
        }
    }

    /**
     * Each tick resets the baseline before reporting, so a later pause reports only the time since
     * this tick. The chain continues until removeCallbacks is called or the view is null.
     */
    private val previewMp4TimeRunnable: Runnable = object : Runnable {
        override fun run() {
            currentPreViewTime = System.currentTimeMillis()
            if (isStuCourseLibPreviewMp4()) {
                viewModel.reportPreViewedTime(mRecommendationBean!!, DELAY_TIME)
            } else {
                uploadPreviewTime(DELAY_TIME)
            }
            if (playerTextureView != null) {
                playerTextureView!!.postDelayed(this, DELAY_TIME)
            }
        }
    }

    /**
     * The tick is scheduled only while the progress layout is shown.
     */
    override fun resumeStuCourseLibPreViewTime() {
        //如果不可见直接return
        if (!isProgressLayoutShow()) {
            return
        }
        currentPreViewTime = System.currentTimeMillis()
        // Removing before posting keeps a single timer chain when resume is called repeatedly.
        playerTextureView?.removeCallbacks(previewMp4TimeRunnable)
        playerTextureView?.postDelayed(previewMp4TimeRunnable, DELAY_TIME)
    }

    override fun pauseStuCourseLibPreViewTime() {
        if (playerTextureView == null || currentPreViewTime == 0L) {
            return
        }
        //暂停的时候，上传一次预览时长
        playerTextureView!!.removeCallbacks(previewMp4TimeRunnable)
        // Reports the real elapsed time rather than DELAY_TIME. For example, with a baseline at
        // 10:00:00 and a pause at 10:01:30, 90000 ms is sent.
        if (isStuCourseLibPreviewMp4()) {
            viewModel.reportPreViewedTime(
                mRecommendationBean!!,
                System.currentTimeMillis() - currentPreViewTime
            )
        } else {
            uploadPreviewTime(System.currentTimeMillis() - currentPreViewTime)
        }

        // Reset so that time is not counted twice if pause runs again before resume.
        currentPreViewTime = System.currentTimeMillis()
    }

    override fun exitStuCourseLibPreViewTime() {
        if (playerTextureView == null || currentPreViewTime == 0L) {
            return
        }
        // Only stops the timer. No final elapsed time is reported here.
        playerTextureView!!.removeCallbacks(previewMp4TimeRunnable)
    }

    /**
     * 检查并使用本地下载的文件
     */
    private fun checkAndUseLocalFile() {
        // The lookup uses the pure URL. Without a test URL the method returns, and playback stays
        // on whatever initCourse receives.
        val pureUrl = getTestUrl()?.getPureUrl() ?: return
        downloadViewModel.checkTaskStatus(pureUrl){
            if (it == null) {
                HLog.d(TAG, "未找到下载任务，使用网络URL")
            } else if (it.status == DownloadStatus.COMPLETED) {
                // 检查本地文件是否存在
                val localFile = File(it.filePath)
                // A COMPLETED status alone is not trusted; the file must also exist on disk.
                if (localFile.exists()) {
                    HLog.d(TAG, "发现本地加密文件，切换到本地播放: ${it.filePath}")
                    // 查询是异步的，此时已按网络地址开播，改为播放本地文件；testUrl 仍是网络地址，缓存抽屉按它查任务
                    initCourse(it.filePath)
                } else {
                    HLog.w(TAG, "任务已完成但本地文件不存在: ${it.filePath}")
                }
            } else {
                HLog.d(TAG, "任务未完成或状态异常: ${it.status}, 继续使用网络URL")
            }
        }
    }

    companion object {
        /**
         * Used as the log tag by both HLog and Log in this class.
         */
        private const val TAG = "StuVideoPreviewActivity"
    }
}
