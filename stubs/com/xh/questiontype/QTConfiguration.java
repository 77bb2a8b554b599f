// Stand-in for the maker's question-type SDK (com.xh.questiontype, not served): only the members this app calls.
package com.xh.questiontype;

import android.content.Context;

/**
 * 题型库配置。
 */
public class QTConfiguration {

    private static Context sContext;
    private static boolean sFlag;
    private static boolean sIgnoreHalfRight;

    /** flag：调用处看不出含义，只记下 */
    public static void init(Context context, boolean flag) {
        sContext = context.getApplicationContext();
        sFlag = flag;
    }

    /** 是否忽略半对半错 */
    public static void setIgnoreHalfRight(boolean ignoreHalfRight) {
        sIgnoreHalfRight = ignoreHalfRight;
    }
}
