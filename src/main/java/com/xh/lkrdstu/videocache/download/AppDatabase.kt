/*
 * Room database holding the download_tasks table, built once per process through a double-checked
 * singleton on the application context. At version 4, installs at version 2 or 3 are upgraded by
 * adding columns with defaults, so stored rows are kept. Existing rows get encryptionType 'XOR'
 * and downloadTime 0, and DownloadManager later treats 0 as a time that was never recorded.
 */
package com.xh.lkrdstu.videocache.download

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(entities = [DownloadTask::class], version = 4, exportSchema = true)
@TypeConverters(EncryptionTypeConverters::class)
abstract class AppDatabase : RoomDatabase() {
    abstract fun downloadDao(): DownloadDao

    companion object {
        @Volatile
        private var INSTANCE: AppDatabase? = null

        /**
         * The second null check inside the lock stops two threads that both saw null from building
         * two databases; using applicationContext keeps the singleton from holding an Activity.
         */
        fun getInstance(context: Context): AppDatabase {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "downloads.db"
                ).addMigrations(MIGRATION_2_3, MIGRATION_3_4) // 显式迁移，仅加新字段，不丢数据
                    .build().also { INSTANCE = it }
            }
        }

        // 迁移：给 download_tasks 表添加 encryptionType 列
        private val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL(
                    "ALTER TABLE download_tasks ADD COLUMN encryptionType TEXT NOT NULL DEFAULT 'XOR'"
                )
            }
        }

        // 迁移： 给 download_tasks 表添加 downloadTime 列
        private val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE download_tasks ADD COLUMN downloadTime INTEGER NOT NULL DEFAULT 0")
            }
        }
    }
}
