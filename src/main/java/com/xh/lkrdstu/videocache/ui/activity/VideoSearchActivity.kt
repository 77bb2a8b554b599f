/*
 * Lets the user search completed downloads by file name and play a match. Every text change in the
 * SearchView goes to filter, which stores the text in currentQuery and re-filters the view model's
 * current completedTasks value. The LiveData observer applies the same currentQuery whenever a new
 * list arrives, so results stay filtered as the data changes. Both paths update showEmpty and the
 * adapter. Tapping a row opens the preview activity with that file's path.
 */
package com.xh.lkrdstu.videocache.ui.activity

import android.content.Intent
import android.view.View
import android.widget.EditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jaeger.recyclerviewdivider.RecyclerViewDivider
import com.xh.common.base.BaseActivity
import com.xh.common.log.HLog
import com.xh.common.simple.ISimpleView
import com.xh.common.simple.SimplePresenter
import com.xh.common.util.StatusBarUtil
import com.xh.common.util.Utils
import com.xh.lkrdstu.R
import com.xh.lkrdstu.studesktop.ui.StuBannerVideoPreviewActivity
import com.xh.lkrdstu.videocache.adapter.VideoDownloadAdapter
import com.xh.lkrdstu.videocache.download.DownloadViewModel
import com.xh.xhcore.common.util.XHActivityUtil

/**
 * 视频搜索页
 * 按文件名搜索已下载完成的视频
 */
class VideoSearchActivity : BaseActivity<ISimpleView, SimplePresenter>(), ISimpleView {
    private lateinit var searchView: SearchView
    private lateinit var btnCancel: AppCompatTextView
    private lateinit var tvEmpty: AppCompatTextView

    private lateinit var adapterCompleted: VideoDownloadAdapter

    // 获取共享 ViewModel
    private val viewModel: DownloadViewModel by lazy {
        DownloadViewModel.getInstance(application)
    }

    /**
     * Empty means no filter, so the whole completed list is shown.
     */
    private var currentQuery = ""

    override fun getLayoutResId(): Int = R.layout.activity_video_search

    override fun initPresenter(): SimplePresenter = SimplePresenter()

    override fun initView() {
        searchView = findViewById(R.id.searchView)
        StatusBarUtil.setMarginWithStatusBarView(searchView)
        btnCancel = findViewById(R.id.btn_cancel)
        tvEmpty = findViewById(R.id.tv_empty)

        // Expands the SearchView so its text field is visible at once rather than collapsed to an
        // icon.
        searchView.isIconified = false
        // Looks up the AppCompat SearchView's inner EditText by its library id so the hint can be
        // set.
        val searchEditText = searchView.findViewById<EditText>(androidx.appcompat.R.id.search_src_text)
        searchEditText.hint = "请输入搜索关键词"

        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Returning false leaves submission to SearchView's default handling; results already
            // update on each change.
            override fun onQueryTextSubmit(query: String?): Boolean = false
            override fun onQueryTextChange(newText: String?): Boolean {
                filter(newText)
                return true
            }
        })

        btnCancel.setOnClickListener { finish() }

        setupRecyclerViews()
    }

    private fun setupRecyclerViews() {
        // 1. 观察 ViewModel 数据
        viewModel.completedTasks.observe(this) { list ->
            HLog.d("DownloadUI", "收到已下载列表，数量: ${list.size}")
            val filteredList = if (currentQuery.isNotEmpty()) {
                // Case-insensitive substring match, so the query "abc" matches a file named
                // "Lesson_ABC.mp4".
                list.filter { it.fileName.contains(currentQuery, true) }
            } else {
                list
            }
            showEmpty(filteredList.isEmpty())
            adapterCompleted.updateData(filteredList)
        }

        // 2. 初始化 Adapter，点击条目播放本地文件
        adapterCompleted = VideoDownloadAdapter { _, task ->
            val intent = Intent()
            // The preview activity receives the local file path under the "testUrl" extra key.
            intent.putExtra("testUrl", task.filePath)
            XHActivityUtil.startActivity(this, StuBannerVideoPreviewActivity::class.java, intent)
        }
        val rvCompleted: RecyclerView = findViewById(R.id.rv_result)
        rvCompleted.addItemDecoration(RecyclerViewDivider.Builder(rvCompleted.context).setOrientation(
            RecyclerView.VERTICAL).setStyle(3)
            .setMarginLeft(Utils.getDimension(R.dimen.dp_16)).setMarginRight(Utils.getDimension(
            R.dimen.dp_16)).setColorRes(R.color.color_E0E0E0).setSize(1f).build())

        rvCompleted.adapter = adapterCompleted
        rvCompleted.layoutManager = LinearLayoutManager(rvCompleted.context)
    }

    private fun filter(key: String?) {
        // A null query becomes "", which clears the filter.
        currentQuery = key ?: ""

        // 重新过滤已下载
        viewModel.completedTasks.value?.let { list ->
            val filteredList = if (currentQuery.isNotEmpty()) {
                list.filter { it.fileName.contains(currentQuery, true) }
            } else {
                list
            }
            // The empty view also shows when there are no completed downloads at all.
            showEmpty(filteredList.isEmpty())
            adapterCompleted.updateData(filteredList)
        }
    }

    private fun showEmpty(show: Boolean) {
        tvEmpty.visibility = if (show) View.VISIBLE else View.GONE
    }
}
