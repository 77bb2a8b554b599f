// Stand-in for the maker's core SDK (com.xh.xhcore, not served): only the members this app calls.
package com.xh.xhcore.common.adaptation;

/**
 * 文字适配设置。这里只记下设置：应用里没有用它适配的控件。
 */
public class TextViewAdaptationUtil {

    private static int sForceOrientation;
    private static boolean sIsNewVersion;

    public static void setForceOrientation(int orientation) {
        sForceOrientation = orientation;
    }

    public static void setIsNewVersion(boolean isNewVersion) {
        sIsNewVersion = isNewVersion;
    }
}
