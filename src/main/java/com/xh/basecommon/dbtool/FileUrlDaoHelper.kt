/*
 * Keeps a database mapping from a remote url to a local file path, so callers can record where a
 * downloaded file lives, look it up by url, and delete the row by its path. All three operations
 * share one DAO, fetched from DaoManager when the object is first used. Write failures are logged
 * and swallowed.
 */
package com.xh.basecommon.dbtool

import com.xh.basecommon.database.FileUrlEntity
import com.xh.common.log.HLog
import com.xh.greendao.FileUrlEntityDao

object FileUrlDaoHelper {
    private const val TAG: String = "FileUrlDaoHelper"

    private val fileUrlEntityDao: FileUrlEntityDao =
        DaoManager.getInstance().getDaoSession().getFileUrlEntityDao()


    //url和file本地路径的对应关系
    fun insertOrUpdate(url: String?, localPath: String?) {
        // Only null is rejected here; a blank url is still written, though getLocalPath never
        // looks one up.
        if (url == null) {
            return
        }
        try {
            fileUrlEntityDao.insertOrReplace(FileUrlEntity(url, localPath))
            HLog.d(TAG,"insertOrUpdate: 写入成功")
        } catch (e: Exception) {
            HLog.e(TAG,"insertOrUpdate: 异常 " + e.message )
        }
    }

    fun getLocalPath(url: String?): String? {
        if (url == null || url.isBlank()) {
            return null
        }
        val unique = fileUrlEntityDao
            .queryBuilder()
            .where(FileUrlEntityDao.Properties.Url.eq(url))
            .unique()

        return unique?.localPath

    }


    fun removeData(path: String?) {
        if (path == null || path.isBlank()) {
            return
        }
        val unique = fileUrlEntityDao.queryBuilder()
            .where(FileUrlEntityDao.Properties.LocalPath.eq(path))
            .unique()
        if (unique != null) {
            fileUrlEntityDao.delete(unique)
        }
    }

}
