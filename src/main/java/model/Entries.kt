/*
 * Room entities: one category per package name, plus app sessions and screen-on periods with
 * generated ids, where a null end marks a period that is still open.
 */
package model

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class AppCategory(@PrimaryKey val packageName: String, var category: String?)

@Entity
data class AppUsageEntry(@PrimaryKey(autoGenerate = true) val id: Long, val packageName: String, val startTimestamp: Long, var endTimestamp: Long?)

@Entity
data class ScreenUsageEntry(@PrimaryKey(autoGenerate = true) val id: Long, val startTimestamp: Long, var endTimestamp: Long?)
