/*
 * Binds the download drawer inside the host activity's DrawerLayout and shows one video's title
 * and its download state. The caller calls open with the current task, then pushes later changes
 * through updateDownloadingTasks, updateProgressUI and updateStorageInfo. Tapping the item checks
 * the network and then calls onStartDownloadObserver. Tapping the view-cache button opens the
 * download list and closes the drawer. Every view is looked up once at construction, so the
 * activity's content view must already hold these ids. The progress circle and the state icon
 * share the status area, and each state method sets the visibility of both.
 */
package com.xh.lkrdstu.videocache.manager

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.text.SpannedString
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.drawerlayout.widget.DrawerLayout
import com.xh.common.util.ToastUtils
import com.xh.lkrdstu.R
import com.xh.lkrdstu.videocache.download.DownloadStatus
import com.xh.lkrdstu.videocache.download.DownloadTask
import com.xh.lkrdstu.videocache.ui.activity.DownloadVideoListActivity

@Suppress("ktlint:standard:function-naming")
class VideoDownloadDrawerManager(
    private val activity: Activity,
    private val videoTitle: String
) {
    /**
     * These are declared non-null, so if the activity's layout lacks either id, construction fails
     * with a NullPointerException instead of failing later.
     */
    private val drawerLayout: DrawerLayout = activity.findViewById(R.id.drawer_layout)
    private val drawerView: View = activity.findViewById(R.id.download_drawer)

    /**
     * The child views are resolved inside drawerView, not the whole activity, so the ids only need
     * to be unique within the drawer.
     */
    private val clDownloadItem = drawerView.findViewById<ConstraintLayout>(R.id.cl_download_item)
    private val ivThumb = drawerView.findViewById<AppCompatImageView>(R.id.iv_thumb)
    private val tvTitle =
        drawerView.findViewById<AppCompatTextView>(R.id.tv_title)

    // 进度条相关
    private val progressCircle =
        drawerView.findViewById<ProgressBar>(R.id.progress_bar_download)
    private val ivDownloadState =
        drawerView.findViewById<AppCompatImageView>(R.id.iv_download_state)

    private val tvViewCache = drawerView.findViewById<AppCompatTextView>(R.id.btn_view_cache)
    private val tvStorageInfo = drawerView.findViewById<AppCompatTextView>(R.id.tv_storage)

    /**
     * Property initializers run in declaration order before this block, so tvViewCache is already
     * resolved here; the drawer closes after the new activity is started.
     */
    init {
        tvViewCache.setOnClickListener {
            val intent = Intent(activity, DownloadVideoListActivity::class.java)
            activity.startActivity(intent)
            closeDrawer()
        }
    }

    /**
     * The caller must set this for a tap to start anything; while it is null, a tap with network
     * available does nothing.
     */
    var onStartDownloadObserver: (() -> Unit)? = null

    /**
     * The title comes from the constructor, so every open shows the same title whatever task is
     * passed.
     */
    fun open(task: DownloadTask?) {
        tvTitle.text = videoTitle
        // 初始化UI状态
        updateDownloadingTasks(task)
        drawerLayout.openDrawer(drawerView)
        // Assigning the listener again on each open replaces the previous one, so listeners never
        // stack.
        clDownloadItem.setOnClickListener {
            startDownloadIfNeed()
        }
    }

    fun closeDrawer() {
        drawerLayout.closeDrawer(drawerView)
    }

    /**
     * The network is checked first, so the observer is never told to start while offline; the user
     * only gets a toast.
     */
    private fun startDownloadIfNeed() {
        if (!isNetworkAvailable(activity)) {
            ToastUtils.showShort("当前没有网络哦，请在网络环境下缓存><")
            return
        }
        onStartDownloadObserver?.invoke()
    }

    // 进度
    fun updateProgressUI(progress: Int) {
        // Hiding the icon leaves the circle as the only state indicator, and turning off
        // indeterminate mode makes the value show; progress is expected as a percentage.
        ivDownloadState.visibility = View.GONE
        progressCircle.visibility = View.VISIBLE
        progressCircle.isIndeterminate = false
        progressCircle.progress = progress
    }

    // ========== 状态3：未开始 ==========
    private fun showUnstartUI() {
        // Hiding both widgets leaves the status area empty for a task that does not exist yet.
        progressCircle.visibility = View.GONE
        ivDownloadState.visibility = View.GONE
    }

    // ========== 状态4：已完成 ==========
    private fun showCompletedUI() {
        progressCircle.visibility = View.GONE
        ivDownloadState.visibility = View.VISIBLE
        ivDownloadState.setImageResource(R.drawable.icon_download_complete)
    }

    // =========== 状态5：下载失败 ============
    private fun showErrorUI() {
        progressCircle.visibility = View.GONE
        ivDownloadState.visibility = View.VISIBLE
        ivDownloadState.setImageResource(R.drawable.icon_download_error)
    }

    /**
     * Spanned text keeps any styling the caller built into the storage summary.
     */
    fun updateStorageInfo(text: SpannedString) {
        tvStorageInfo.text = text
    }

    /**
     * This returns false when there is no active network, not only when it is disconnected.
     */
    private fun isNetworkAvailable(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = cm.activeNetworkInfo
        return activeNetwork != null && activeNetwork.isConnected
    }

    // 更新下载中视频相关
    fun updateDownloadingTasks(task: DownloadTask?) {
        // Null means no task exists, so nothing is shown.
        if (task == null) {
            showUnstartUI()
        } else {
            when (task.status) {
                DownloadStatus.COMPLETED -> {
                    showCompletedUI()
                }

                // PAUSED shares the downloading view, so a paused task shows its saved percentage
                // with no separate icon.
                DownloadStatus.DOWNLOADING,
                DownloadStatus.PAUSED -> {
                    // Multiplying before dividing keeps integer division from collapsing to zero:
                    // 3000 of 12000 bytes gives 300000 / 12000 = 25, while 3000 / 12000 * 100
                    // would give 0. A totalSize of 0 or less shows 0 and avoids dividing by zero.
                    val progress =
                        if (task.totalSize > 0) {
                            (task.downloadedSize * 100 / task.totalSize).toInt()
                        } else {
                            0
                        }
                    updateProgressUI(progress)
                }

                DownloadStatus.FAILED -> {
                    showErrorUI()
                }

                else -> {
                    // Any other status shows an empty determinate circle at 0.
                    updateProgressUI(0)
                }
            }
        }
    }


}
