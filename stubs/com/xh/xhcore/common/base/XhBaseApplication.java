// Stand-in for the maker's core SDK (com.xh.xhcore, not served): only the members this app calls.
package com.xh.xhcore.common.base;

import android.app.Application;
import android.content.Context;

/**
 * 应用基类：记下应用实例和包名，供 SDK 工具类使用。
 */
public class XhBaseApplication extends Application {

    public static String sPackageName;

    private static XhBaseApplication sApplication;

    public static XhBaseApplication getXhBaseApplication() {
        return sApplication;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        sApplication = this;
        sPackageName = base.getPackageName();
    }
}
