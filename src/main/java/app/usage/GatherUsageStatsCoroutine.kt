/*
 * Copies per-app usage sessions from UsageStatsManager into the app usage table in two passes,
 * with GathererState.isGatheringUsageStats set while it runs. The first pass completes stored
 * entries that lack an end, querying sessions from the first unfinished entry's start until now.
 * The second pass fetches sessions newer than the latest stored entry and inserts one row per
 * session. Sessions still open keep a null end, which makes them the unfinished entries of a later
 * run.
 */
package app.usage

import android.app.usage.UsageStatsManager
import android.content.Context

import com.chamelalaboratory.chamela.privacy_guard.persistence.AppDatabase
import com.chamelalaboratory.chamela.privacy_guard.service.AppUsageGathererService

import helpers.Helpers

import model.AppUsageEntry

import state.GathererState

import java.util.ArrayList
import java.util.Calendar

class GatherUsageStatsCoroutine(private val service: AppUsageGathererService) {
    public suspend fun run() {
        GathererState.isGatheringUsageStats = true
        val unfinishedEntries = AppDatabase.getInstance(service).appUsageDao().getUnfinished()
        if (!unfinishedEntries.isEmpty()) {
            val manager = service.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
            val sessions = service.getUsageSessions(manager, unfinishedEntries.first().startTimestamp, System.currentTimeMillis())
            // entries stored without an end get the end of their own session
            for (entry in unfinishedEntries) {
                if (sessions.containsKey(entry.packageName)) {
                    // An app's session list becomes a start-to-end map, so an entry matches only a
                    // session with exactly the same start. When no session has that start, or the
                    // session is still open, the end is set to null and the entry stays
                    // unfinished.
                    entry.endTimestamp = sessions.getValue(entry.packageName).toMap()[entry.startTimestamp]
                }
            }
            AppDatabase.getInstance(service).appUsageDao().updateAll(unfinishedEntries)
        }
        val lastUsageStat = AppDatabase.getInstance(service).appUsageDao().getLatest()
        // With nothing stored yet, gathering begins at midnight seven days ago. Otherwise it
        // begins one millisecond after the latest stored start, so that session is not inserted a
        // second time.
        val startTimestamp = if (lastUsageStat == null) {
            val calendar = Calendar.getInstance()
            Helpers.resetToStartOfDay(calendar)
            calendar.add(Calendar.DAY_OF_YEAR, -7)
            calendar.timeInMillis
        } else {
            lastUsageStat.startTimestamp + 1
        }
        val queryEndTimestamp = System.currentTimeMillis()
        val manager = service.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        val map = service.getUsageSessions(manager, startTimestamp, queryEndTimestamp)

        val totalUsagePerApp = ArrayList<Pair<String, Long>>()
        val usageStats = ArrayList<AppUsageEntry>()
        for ((app, activities) in map) {
            var totalUsageTime = 0L
            for (activity in activities) {
                // An open session is counted up to the query time, so one that started 20 minutes
                // before the query adds 1,200,000 ms.
                val end = activity.second ?: queryEndTimestamp
                val start = activity.first
                val duration = end - start
                totalUsageTime += duration

                usageStats.add(AppUsageEntry(0, app, activity.first, activity.second))
            }

            // If the label lookup throws, the app is left out of the per-app totals, but its
            // sessions are already in usageStats and are still inserted.
            try {
                if (activities.size > 0) {
                    totalUsagePerApp.add(Pair(Helpers.getAppLabel(service, app), totalUsageTime))
                }
            } catch (ex: Exception) {
                continue
            }
        }
        AppDatabase.getInstance(service).appUsageDao().insertAll(usageStats)
        GathererState.isGatheringUsageStats = false
    }
}
