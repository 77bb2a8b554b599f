// Stand-in for the maker's core SDK (com.xh.xhcore, not served): only the members this app calls.
package com.xh.xhcore.common.util;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.xh.xhcore.common.base.XhBaseApplication;

/**
 * 应用信息：包名、版本名、版本号（读自 PackageManager）。
 */
public class XHAppUtil {

    public static String getPackageName() {
        return XhBaseApplication.getXhBaseApplication().getPackageName();
    }

    public static String getVersionName() {
        PackageInfo info = packageInfo();
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    @SuppressWarnings("deprecation")
    public static int getVersionCode() {
        PackageInfo info = packageInfo();
        return info == null ? 0 : info.versionCode;
    }

    private static PackageInfo packageInfo() {
        XhBaseApplication app = XhBaseApplication.getXhBaseApplication();
        try {
            return app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
