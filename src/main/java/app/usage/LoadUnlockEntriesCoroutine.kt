/*
 * Turns screen on and off events from UsageStatsManager into screen usage rows, with
 * GathererState.isLoadingUnlockEntries set while it runs. Events are read from just after the
 * latest stored row's start, or from startTime when the table is empty. Each SCREEN_INTERACTIVE
 * event opens an entry, which the next qualifying SCREEN_NON_INTERACTIVE event closes.
 */
package app.usage

import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context

import com.chamelalaboratory.chamela.privacy_guard.persistence.AppDatabase
import com.chamelalaboratory.chamela.privacy_guard.service.AppUsageGathererService

import model.ScreenUsageEntry

import state.GathererState

class LoadUnlockEntriesCoroutine(
    private val service: AppUsageGathererService,
    private val startTime: Long,
    private val endTime: Long
) {
    public suspend fun run() {
        GathererState.isLoadingUnlockEntries = true
        val manager = service.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        val latestScreenUsage = AppDatabase.getInstance(service).screenUsageDao().getLatest()
        val startTimestamp = if (latestScreenUsage != null) latestScreenUsage.startTimestamp + 1 else startTime

        val events = manager.queryEvents(startTimestamp, endTime)
        val screenUsageEntries = ArrayList<ScreenUsageEntry>()

        var currentScreenUsage: ScreenUsageEntry? = null
        while (events.hasNextEvent()) {
            val event = UsageEvents.Event()
            events.getNextEvent(event)

            // Only events whose time lies within startTime..endTime, both ends included, are used.
            if (event.timeStamp < startTime || event.timeStamp > endTime) continue

            if (event.eventType == UsageEvents.Event.SCREEN_INTERACTIVE) {
                // A second interactive event replaces an entry that is still open, and the
                // replaced entry is dropped without being saved.
                currentScreenUsage = ScreenUsageEntry(0, event.timeStamp, null)
            } else if (event.eventType == UsageEvents.Event.SCREEN_NON_INTERACTIVE && currentScreenUsage != null) {
                // A screen-off less than one second after the start does not close the entry. For
                // example, with on at 0 ms, off at 400 ms and off at 5,000 ms, one entry from 0 to
                // 5,000 ms is stored.
                if (event.timeStamp - currentScreenUsage.startTimestamp < 1000) {
                    continue
                } else {
                    currentScreenUsage.endTimestamp = event.timeStamp
                    screenUsageEntries.add(currentScreenUsage)
                    currentScreenUsage = null
                }
            }
        }

        if (currentScreenUsage != null) {
            // still open at the end of the queried range, stored without an end
            screenUsageEntries.add(currentScreenUsage)
        }

        AppDatabase.getInstance(service).screenUsageDao().insertAll(screenUsageEntries)
        GathererState.isLoadingUnlockEntries = false
    }
}
