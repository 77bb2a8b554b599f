// Stand-in for the maker's core SDK (com.xh.xhcore, not served): only the members this app calls.
package com.xh.xhcore.common.util;

import com.xh.xhcore.common.base.XhBaseApplication;

/**
 * 屏幕尺寸。
 */
public class XHScreenUtil {

    /** 屏幕宽度（px） */
    public static int getScreenWidth() {
        return XhBaseApplication.getXhBaseApplication().getResources().getDisplayMetrics().widthPixels;
    }
}
