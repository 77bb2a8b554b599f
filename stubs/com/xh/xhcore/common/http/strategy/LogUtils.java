// Stand-in for the maker's core SDK (com.xh.xhcore, not served): only the members this app calls.
package com.xh.xhcore.common.http.strategy;

import android.util.Log;

/**
 * SDK 日志。
 */
public class LogUtils {

    private static final String TAG = "XhCore";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
