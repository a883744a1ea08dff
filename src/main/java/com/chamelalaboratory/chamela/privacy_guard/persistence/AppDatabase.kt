/*
 * Declares the Room DAOs for app categories, app usage sessions and screen-on periods, and one
 * process-wide database that holds all three tables. Callers reach it through getInstance and must
 * query it off the main thread, since Room rejects main-thread queries by default.
 */
package com.chamelalaboratory.chamela.privacy_guard.persistence

import android.content.Context

import androidx.room.Dao
import androidx.room.Database
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.Update

import model.AppCategory
import model.AppUsageEntry
import model.ScreenUsageEntry

@Dao
interface AppCategoryDao {
    @Query("SELECT * FROM AppCategory WHERE packageName = :packageName")
    fun findByPackageName(packageName: String): AppCategory?

    @Insert
    fun insertAll(categories: List<AppCategory>)

    @Update
    fun updateAll(categories: List<AppCategory>)
}

@Dao
interface AppUsageDao {
    /**
     * Sessions with no end yet, oldest start first.
     */
    @Query("SELECT * FROM AppUsageEntry WHERE endTimestamp IS NULL ORDER BY startTimestamp")
    fun getUnfinished(): List<AppUsageEntry>

    /**
     * The newest session by start time, or null when the table is empty.
     */
    @Query("SELECT * FROM AppUsageEntry ORDER BY startTimestamp DESC LIMIT 1")
    fun getLatest(): AppUsageEntry?

    @Insert
    fun insertAll(entries: List<AppUsageEntry>)

    @Update
    fun updateAll(entries: List<AppUsageEntry>)
}

@Dao
interface ScreenUsageDao {
    @Query("SELECT * FROM ScreenUsageEntry ORDER BY startTimestamp DESC LIMIT 1")
    fun getLatest(): ScreenUsageEntry?

    @Insert
    fun insertAll(entries: List<ScreenUsageEntry>)
}

@Database(entities = [AppCategory::class, AppUsageEntry::class, ScreenUsageEntry::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun appCategoryDao(): AppCategoryDao
    abstract fun appUsageDao(): AppUsageDao
    abstract fun screenUsageDao(): ScreenUsageDao

    companion object {
        private var instance: AppDatabase? = null

        /**
         * Synchronized so that concurrent first calls build only one database; using the
         * application context keeps the singleton from holding on to an activity.
         */
        @Synchronized
        fun getInstance(context: Context) =
            instance ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "usage.db").build().also { instance = it }
    }
}
