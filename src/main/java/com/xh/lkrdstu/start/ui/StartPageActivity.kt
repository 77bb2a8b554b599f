/*
 * Drives startup as a chain of steps. onCreate starts the download service in the foreground,
 * attaches this page to the presenter and asks for the login check. The presenter calls
 * afterLoginCheck, which asks for the micro-service addresses. requestMicroServiceDone then opens
 * the personal page and closes this one.
 */
package com.xh.lkrdstu.start.ui

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.xh.lkrdstu.start.presenter.StartPagePresenter
import com.xh.lkrdstu.ui.MyPageActivity2
import com.xh.lkrdstu.videocache.download.DownloadService

/**
 * 启动页：启动下载服务（随应用常驻，只复位上次进程留下的下载中记录）、登录检查、请求微服务地址，成功后进入个人页
 */
class StartPageActivity : AppCompatActivity(), IStartPageView {

    private val presenter = StartPagePresenter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ContextCompat.startForegroundService(this, Intent(this, DownloadService::class.java))
        // The view is attached before the login check, so the presenter can call back into this
        // page.
        presenter.attachView(this)
        presenter.checkLoginStatus()
    }

    override fun afterLoginCheck() {
        presenter.requestMicroService()
    }

    override fun requestMicroServiceDone(success: Boolean) {
        // On failure the page simply stays open, and nothing here retries.
        if (success) {
            startActivity(Intent(this, MyPageActivity2::class.java))
            finish()
        }
    }

    override fun onDestroy() {
        // Detaching happens before super.onDestroy, so the presenter drops its reference to this
        // page first.
        presenter.detachView()
        super.onDestroy()
    }
}
