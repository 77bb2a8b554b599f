/*
 * Holds the file-url DAO for one session, built from the configs registered in DaoMaster and given
 * this session's identity scope.
 */
package com.xh.greendao;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

import com.xh.basecommon.database.FileUrlEntity;

/**
 * {@inheritDoc}
 * 
 * @see org.greenrobot.greendao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig fileUrlEntityDaoConfig;

    private final FileUrlEntityDao fileUrlEntityDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning keeps this session's identity cache apart from other sessions'. The get returns
        // null, and the clone then throws, if the DAO was never registered.
        fileUrlEntityDaoConfig = daoConfigMap.get(FileUrlEntityDao.class).clone();
        fileUrlEntityDaoConfig.initIdentityScope(type);

        fileUrlEntityDao = new FileUrlEntityDao(fileUrlEntityDaoConfig, this);

        // Lets generic session calls that take an entity class, such as insert or load, find this
        // DAO.
        registerDao(FileUrlEntity.class, fileUrlEntityDao);
    }

    public FileUrlEntityDao getFileUrlEntityDao() {
        return fileUrlEntityDao;
    }

}
