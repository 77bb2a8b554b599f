// Stand-in for the maker's core SDK (com.xh.xhcore, not served): only the members this app calls.
package com.xh.xhcore.common.http.strategy.okhttp;

import com.xh.xhcore.common.http.strategy.LogUtils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.EventListener;

/**
 * OkHttp 事件监听：记录每个请求的开始、结束、失败和耗时。
 */
public class HttpEventListener extends EventListener {

    public static final EventListener.Factory FACTORY = call -> new HttpEventListener();

    private long startNanos;

    @Override
    public void callStart(Call call) {
        startNanos = System.nanoTime();
        LogUtils.d("http start " + call.request().method() + " " + call.request().url());
    }

    @Override
    public void callEnd(Call call) {
        LogUtils.d("http end " + call.request().url() + " " + elapsedMs() + "ms");
    }

    @Override
    public void callFailed(Call call, IOException ioe) {
        LogUtils.e("http failed " + call.request().url() + " " + elapsedMs() + "ms: " + ioe);
    }

    private long elapsedMs() {
        return (System.nanoTime() - startNanos) / 1_000_000;
    }
}
