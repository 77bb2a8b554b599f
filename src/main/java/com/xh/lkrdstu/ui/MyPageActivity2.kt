/*
 * Builds the student's profile page: a back button, an optional offline-cache entry, an avatar, a
 * two-column grid of profile fields and the app version text. Every value is read once from
 * UserInfoBean in initView, so the page shows the data as it was when the activity was created.
 * The inner StudentInfoAdapter turns each label/value pair into one title/content cell.
 */
package com.xh.lkrdstu.ui

import android.content.Intent
import android.text.TextUtils
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.android.material.imageview.ShapeableImageView
import com.xh.common.base.BaseActivity
import com.xh.common.simple.ISimpleView
import com.xh.common.simple.SimplePresenter
import com.xh.common.util.StatusBarUtil
import com.xh.lkrdstu.R
import com.xh.lkrdstu.StuFeatureConfig
import com.xh.lkrdstu.base.UserInfoBean
import com.xh.lkrdstu.videocache.ui.activity.DownloadVideoListActivity
import com.xh.xhcore.common.util.XHAppUtil

class MyPageActivity2 : BaseActivity<ISimpleView, SimplePresenter>(), ISimpleView {

    private lateinit var studentAvatar: ShapeableImageView
    private lateinit var recyclerView: RecyclerView
    private lateinit var tvVersion: androidx.appcompat.widget.AppCompatTextView
    private var mStudentInfoAdapter: StudentInfoAdapter? = null

    override fun getLayoutResId(): Int = R.layout.activity_my_page2

    override fun initPresenter(): SimplePresenter = SimplePresenter()

    override fun initView() {
        val btnBack = findViewById<AppCompatImageView>(R.id.btn_back)
        StatusBarUtil.setMarginWithStatusBarView(btnBack)
        btnBack.setOnClickListener {
            finish()
        }

        findViewById<AppCompatImageView>(R.id.btn_offline_cache).run {
            // Visibility is fixed when the view is set up, while the click handler checks the flag
            // again, so a tap does nothing if the permission has been turned off since then.
            visibility = if (StuFeatureConfig.hasCachePermission) View.VISIBLE else View.GONE
            setOnClickListener {
                if (StuFeatureConfig.hasCachePermission) {
                    startActivity(Intent(this@MyPageActivity2, DownloadVideoListActivity::class.java))
                }
            }
        }


        studentAvatar = findViewById(R.id.studentAvatar)
        recyclerView = findViewById(R.id.recycleView)
        tvVersion = findViewById(R.id.tv_version)

        // Without an avatar URL, pick a default picture by the parity of the user id
        Glide.with(this).load(
            if (TextUtils.isEmpty(UserInfoBean.avator)) {
                if (!TextUtils.isEmpty(UserInfoBean.mUserId)) {
                    // The id is parsed as an Int: for example "17" gives 17 % 2 = 1 and loads
                    // tx_st_2, while an empty id falls back to tx_st_1.
                    if (UserInfoBean.mUserId!!.toInt() % 2 == 0) R.drawable.tx_st_1 else R.drawable.tx_st_2
                } else R.drawable.tx_st_1
            } else {
                UserInfoBean.avator
            }
        ).into(studentAvatar)


        // Two columns put the four fields below into two rows of two.
        recyclerView.layoutManager = GridLayoutManager(this, 2)
        // The labels are name, gender, school and class. Gender and class fall back to the
        // placeholder text when null, while name and school are passed on as they are.
        mStudentInfoAdapter = StudentInfoAdapter(mutableListOf<Pair<String, String?>>().apply {
            add(kotlin.Pair("姓名", UserInfoBean.userName))
            add(kotlin.Pair("性别", (UserInfoBean.mSex?.toString() ?: "未知")))
            add(kotlin.Pair("学校", UserInfoBean.mSchoolName))
            add(kotlin.Pair("班级", (UserInfoBean.className?.toString() ?: "未知")))
        })
        recyclerView.adapter = mStudentInfoAdapter

        tvVersion.text = XHAppUtil.getVersionName()
    }

    /**
     * Each cell binds the pair's first element as the title and its second as the content. The
     * list is fixed when the adapter is built in initView.
     */
    inner class StudentInfoAdapter(data: MutableList<Pair<String, String?>>) :
        BaseQuickAdapter<Pair<String, String?>, BaseViewHolder>(R.layout.item_student_info, data) {

        override fun convert(holder: BaseViewHolder, item: Pair<String, String?>) {
            holder.setText(R.id.tv_title, item.first)
            holder.setText(R.id.tv_content, item.second)
        }
    }
}
