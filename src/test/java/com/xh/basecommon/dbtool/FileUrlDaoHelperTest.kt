/*
 * Tests that saving a url twice keeps one row with the newer local path, and that removing by
 * local path deletes that row.
 */
package com.xh.basecommon.dbtool

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Url -> local path saved (a second save replaces it), read and removed through greenDAO. */
@RunWith(RobolectricTestRunner::class)
class FileUrlDaoHelperTest {

    /**
     * Counts the rows for a url with raw SQL, so the test can see duplicates that a single-value
     * lookup would hide.
     */
    private fun rowCount(url: String) = DaoManager.getInstance().getDaoSession().database
        .rawQuery("SELECT LOCAL_PATH FROM FILE_URL_ENTITY WHERE URL = ?", arrayOf(url)).use { it.count }

    @Test
    fun saveReadReplaceRemove() {
        val url = "http://host/paper/1.pdf?t=1"
        FileUrlDaoHelper.insertOrUpdate(url, "/files/a.pdf")
        assertEquals("/files/a.pdf", FileUrlDaoHelper.getLocalPath(url))
        FileUrlDaoHelper.insertOrUpdate(url, "/files/b.pdf")
        assertEquals("/files/b.pdf", FileUrlDaoHelper.getLocalPath(url))
        assertEquals(1, rowCount(url))

        // Removal is keyed by the local path, not the url.
        FileUrlDaoHelper.removeData("/files/b.pdf")
        assertNull(FileUrlDaoHelper.getLocalPath(url))
        assertEquals(0, rowCount(url))
    }
}
