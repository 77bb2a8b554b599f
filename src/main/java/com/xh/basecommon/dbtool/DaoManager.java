/*
 * getDaoSession returns null until init runs; each init opens the database named by DB_NAME
 * through the application context, so a passed Activity is not kept, and replaces any earlier
 * session.
 */
package com.xh.basecommon.dbtool;

import android.content.Context;

import com.xh.greendao.DaoMaster;
import com.xh.greendao.DaoSession;

/**
 * greenDAO 数据库管理（单例）：init 打开数据库并建立会话
 */
public class DaoManager {
    private static final String DB_NAME = "basecommon.db";
    private static final DaoManager INSTANCE = new DaoManager();

    private DaoSession daoSession;

    public static DaoManager getInstance() {
        return INSTANCE;
    }

    public synchronized void init(Context context) {
        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(context.getApplicationContext(), DB_NAME);
        daoSession = new DaoMaster(helper.getWritableDb()).newSession();
    }

    public DaoSession getDaoSession() {
        return daoSession;
    }
}
