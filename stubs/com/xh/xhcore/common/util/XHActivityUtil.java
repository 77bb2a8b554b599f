// Stand-in for the maker's core SDK (com.xh.xhcore, not served): only the members this app calls.
package com.xh.xhcore.common.util;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;

/**
 * 打开页面：把目标页面设到 intent 上再启动。
 */
public class XHActivityUtil {

    public static void startActivity(Activity activity, Class<?> cls, Intent intent) {
        intent.setClass(activity, cls);
        activity.startActivity(intent);
    }

    public static void startActivity(Fragment fragment, Class<?> cls, Intent intent) {
        intent.setClass(fragment.requireContext(), cls);
        fragment.startActivity(intent);
    }
}
