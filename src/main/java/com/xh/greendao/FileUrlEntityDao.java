/*
 * Maps FileUrlEntity objects to the FILE_URL_ENTITY table, keyed by URL text, with the local path
 * as a second column. greenDAO calls bindValues to fill insert and update statements. It calls
 * readKey and readEntity to build objects from cursors. Column positions here must match the
 * Properties ordinals and the CREATE TABLE column order.
 */
package com.xh.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;

import com.xh.basecommon.database.FileUrlEntity;

/** 
 * DAO for table "FILE_URL_ENTITY".
*/
public class FileUrlEntityDao extends AbstractDao<FileUrlEntity, String> {

    public static final String TABLENAME = "FILE_URL_ENTITY";

    /**
     * Properties of entity FileUrlEntity.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 with the primary-key flag makes URL the entity key; LOCAL_PATH is ordinal 1.
         */
        public final static Property Url = new Property(0, String.class, "url", true, "URL");
        public final static Property LocalPath = new Property(1, String.class, "localPath", false, "LOCAL_PATH");
    }


    public FileUrlEntityDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // URL is TEXT PRIMARY KEY NOT NULL, so a plain insert of a URL already stored fails unless
        // insert-or-replace is used. The database also rejects a null URL.
        db.execSQL("CREATE TABLE " + constraint + "\"FILE_URL_ENTITY\" (" + //
                "\"URL\" TEXT PRIMARY KEY NOT NULL ," + // 0: url
                "\"LOCAL_PATH\" TEXT);"); // 1: localPath
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"FILE_URL_ENTITY\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, FileUrlEntity entity) {
        // Clearing matters because statements are reused: a null field skips its bind, so it stays
        // SQL NULL instead of keeping the previous entity's value.
        stmt.clearBindings();
 
        String url = entity.getUrl();
        if (url != null) {
            // Bind indices start at 1, one above the Properties ordinals.
            stmt.bindString(1, url);
        }
 
        String localPath = entity.getLocalPath();
        if (localPath != null) {
            stmt.bindString(2, localPath);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, FileUrlEntity entity) {
        // Same binding for the platform SQLiteStatement type.
        stmt.clearBindings();
 
        String url = entity.getUrl();
        if (url != null) {
            stmt.bindString(1, url);
        }
 
        String localPath = entity.getLocalPath();
        if (localPath != null) {
            stmt.bindString(2, localPath);
        }
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor row, so its fields can be read
        // from further right in a wider row.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }    

    @Override
    public FileUrlEntity readEntity(Cursor cursor, int offset) {
        FileUrlEntity entity = new FileUrlEntity( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // url
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1) // localPath
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, FileUrlEntity entity, int offset) {
        // Refreshes an existing object in place instead of creating a new one.
        entity.setUrl(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setLocalPath(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
     }
    
    @Override
    protected final String updateKeyAfterInsert(FileUrlEntity entity, long rowId) {
        // The key is the URL itself, so the SQLite row id is not used.
        return entity.getUrl();
    }
    
    @Override
    public String getKey(FileUrlEntity entity) {
        if(entity != null) {
            return entity.getUrl();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(FileUrlEntity entity) {
        // This needs a non-null entity, whereas getKey returns null for one.
        return entity.getUrl() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
