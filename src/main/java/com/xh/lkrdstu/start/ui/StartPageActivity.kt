package com.xh.lkrdstu.start.ui

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.xh.lkrdstu.start.presenter.StartPagePresenter
import com.xh.lkrdstu.ui.MyPageActivity2

/**
 * 启动页：登录检查、请求微服务地址，成功后进入个人页
 */
class StartPageActivity : AppCompatActivity(), IStartPageView {

    private val presenter = StartPagePresenter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        presenter.attachView(this)
        presenter.checkLoginStatus()
    }

    override fun afterLoginCheck() {
        presenter.requestMicroService()
    }

    override fun requestMicroServiceDone(success: Boolean) {
        if (success) {
            startActivity(Intent(this, MyPageActivity2::class.java))
            finish()
        }
    }

    override fun onDestroy() {
        presenter.detachView()
        super.onDestroy()
    }
}
