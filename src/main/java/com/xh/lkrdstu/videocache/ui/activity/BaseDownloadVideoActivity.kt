/*
 * Base screen for the downloaded-video pages: it binds the title bar, edit controls and storage
 * line, and switches them between a browsing layout and an edit layout. Edit mode is held in
 * isEditMode and changed only through toggleEditMode, which subclasses extend to update their own
 * content. Select-all taps and confirmed deletes go to the empty hooks
 * onSelectCheckBoxCheckedChange and confirmDeleteItems for subclasses to fill. The storage text
 * comes from the view model's storageInfo and is redrawn whenever that value changes.
 */
package com.xh.lkrdstu.videocache.ui.activity

import android.graphics.Color
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.SpannedString
import android.text.style.ForegroundColorSpan
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import com.xh.common.base.BaseActivity
import com.xh.common.log.HLog
import com.xh.common.simple.ISimpleView
import com.xh.common.simple.SimplePresenter
import com.xh.common.util.StatusBarUtil
import com.xh.lkrdstu.R
import com.xh.lkrdstu.videocache.download.DownloadViewModel
import com.xh.lkrdstu.videocache.ui.dialog.DeleteVideoConfirmDialog

open class BaseDownloadVideoActivity : BaseActivity<ISimpleView, SimplePresenter>(), ISimpleView {

    protected lateinit var tvTitle: AppCompatTextView // 页面标题
    protected lateinit var btnSearch: AppCompatImageView // 全局搜索按钮
    protected lateinit var btnStartEdit: AppCompatImageView // 进入编辑状态按钮
    private lateinit var btnCompleteEdit: AppCompatTextView // 完成编辑按钮
    protected lateinit var tvStorageInfo: AppCompatTextView // 手机存储信息

    protected lateinit var clEditActions: ConstraintLayout // 编辑操作区域（包含全选checkBox和删除按钮）
    protected lateinit var cbSelectAll: CheckBox // 全选复选框
    protected lateinit var tvDelete: TextView // 删除按钮

    protected var isEditMode = false // 是否处于编辑模式

    override fun getLayoutResId() = R.layout.activity_download_video_list

    override fun initPresenter() = SimplePresenter()

    override fun initView() {
        // Offsets the title bar by the status bar height so it is not drawn underneath it.
        StatusBarUtil.setMarginWithStatusBarView(findViewById<ConstraintLayout>(R.id.title_bar))

        findViewById<ImageView>(R.id.btn_back).setOnClickListener { finish() }

        tvTitle = findViewById(R.id.tv_title)
        btnSearch = findViewById(R.id.btn_search)
        btnStartEdit = findViewById(R.id.btn_start_edit)
        btnCompleteEdit = findViewById(R.id.btn_complete_edit)
        tvStorageInfo = findViewById(R.id.tv_storage_info)

        clEditActions = findViewById(R.id.cl_edit_actions)
        cbSelectAll = findViewById(R.id.cb_select_all)
        tvDelete = findViewById(R.id.tv_delete)

        // 开始编辑与结束编辑
        btnStartEdit.setOnClickListener { toggleEditMode() }
        btnCompleteEdit.setOnClickListener { toggleEditMode() }

        // 全选处理
        cbSelectAll.setOnCheckedChangeListener { button, checked ->
            if (button.isPressed) {
                onSelectCheckBoxCheckedChange(checked)
            }
        }

        tvDelete.setOnClickListener { deleteSelected() }

        // Asks the view model to refresh storageInfo; the observer below formats whatever value it
        // publishes.
        viewModel.updateStorageInfo()

        viewModel.storageInfo.observe(this) {
            if (it == null) return@observe
            HLog.d("BaseDownloadVideoActivity", "storageInfo observer 收到: $it")
            // 存储信息格式为 "已使用|剩余"
            val (used, left) = it.split("|")
            val spannable = SpannableStringBuilder()
            spannable.append("已使用：")
            var start = spannable.length
            spannable.append(used)
            // Colors only the value just appended, from its start index to the current end, so the
            // labels keep the view's default color.
            spannable.setSpan(ForegroundColorSpan(Color.BLACK), start, spannable.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            spannable.append(" / 剩余：")
            start = spannable.length
            spannable.append(left)
            spannable.setSpan(ForegroundColorSpan(Color.BLACK), start, spannable.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            val result = SpannedString(spannable)
            HLog.d("BaseDownloadVideoActivity", "设置 tvStorageInfo.text: $result")
            tvStorageInfo.text = result
        }
    }

    /**
     * Created on first access, which happens inside initView, through
     * DownloadViewModel.getInstance with the application.
     */
    protected val viewModel: DownloadViewModel by lazy { DownloadViewModel.getInstance(application) }

    /**
     * A null forceMode flips the current mode, so false becomes true; passing true or false sets
     * the mode directly. Subclasses call super first so that isEditMode is already updated when
     * they read it.
     */
    protected open fun toggleEditMode(forceMode: Boolean? = null) {
        val targetMode = forceMode ?: !isEditMode
        isEditMode = targetMode
        if (targetMode) {
            btnStartEdit.isVisible = false
            btnCompleteEdit.isVisible = true
            tvStorageInfo.isVisible = false
            clEditActions.isVisible = true
        } else {
            btnStartEdit.isVisible = true
            btnCompleteEdit.isVisible = false
            tvStorageInfo.isVisible = true
            clEditActions.isVisible = false
            // Leaving edit mode clears select-all, so the next edit session starts unchecked.
            cbSelectAll.isChecked = false
        }
    }

    protected open fun onSelectCheckBoxCheckedChange(isChecked: Boolean) {}

    /**
     * confirmDeleteItems runs only from the dialog's confirm listener.
     */
    private fun deleteSelected() {
        DeleteVideoConfirmDialog
            .newInstance("确定删除选中的视频吗？\n删除后将无法恢复。")
            .setOnConfirmListener {
                confirmDeleteItems()
            }
            .show(supportFragmentManager, "DeleteVideoConfirmDialog")

    }

    protected open fun confirmDeleteItems() {}
}
