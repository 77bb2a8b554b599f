// Stand-in for the platform's device-control service (com.xuehai.service.control, not served): a plain
// stand-in that keeps the settings and callback the app registers; no control commands arrive here.
package com.xuehai.service.control;

import android.content.Context;

/**
 * 实时管控。
 */
public class ControlRealTimeManager {

    private static final ControlRealTimeManager INSTANCE = new ControlRealTimeManager();

    private Context context;
    private Config config;
    private ControlRealTimeCallBack callBack;

    public static ControlRealTimeManager get() {
        return INSTANCE;
    }

    public ControlRealTimeManager init(Context context, Config config) {
        this.context = context.getApplicationContext();
        this.config = config;
        return this;
    }

    public void setControlCallBack(ControlRealTimeCallBack callBack) {
        this.callBack = callBack;
    }

    /** 管控配置 */
    public static class Config {
    }

    /** 管控回调 */
    public interface ControlRealTimeCallBack {
    }
}
