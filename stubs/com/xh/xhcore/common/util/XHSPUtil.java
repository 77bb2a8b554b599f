// Stand-in for the maker's core SDK (com.xh.xhcore, not served): only the members this app calls.
package com.xh.xhcore.common.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.xh.xhcore.common.base.XhBaseApplication;

/**
 * SDK 的 SharedPreferences 读取。
 */
public class XHSPUtil {

    private static final String FILE = "xh_sp";

    /**
     * 读 key 的值；没有该 key 或类型与默认值不同时返回默认值。
     */
    @SuppressWarnings("unchecked")
    public static <T> T get(String key, T def) {
        SharedPreferences sp = XhBaseApplication.getXhBaseApplication().getSharedPreferences(FILE, Context.MODE_PRIVATE);
        Object value = sp.getAll().get(key);
        if (value == null || (def != null && !def.getClass().isInstance(value))) {
            return def;
        }
        return (T) value;
    }
}
