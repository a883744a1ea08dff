/*
 * Each start command runs one background gathering pass on an IO coroutine: app categories, then
 * usage stats, then unlock entries from midnight seven days back until now, and then the service
 * stops itself. The steps run strictly in sequence, and the job is kept in gathering so that
 * others can wait for it. getUsageSessions turns raw usage events into (start, end) pairs for each
 * package.
 */
package com.chamelalaboratory.chamela.privacy_guard.service

import android.app.Service
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Intent
import android.os.IBinder

import app.usage.GatherCategoriesCoroutine
import app.usage.GatherUsageStatsCoroutine
import app.usage.LoadUnlockEntriesCoroutine
import app.util.AppUtils

import helpers.Helpers

import java.util.Calendar

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class AppUsageGathererService : Service() {
    /**
     * Replaced on every start command; reading it before the first one throws
     * UninitializedPropertyAccessException.
     */
    lateinit var gathering: Job

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        gathering = AppUtils.createScope(Dispatchers.IO).launch {
            GatherCategoriesCoroutine(this@AppUsageGathererService).run()
            GatherUsageStatsCoroutine(this@AppUsageGathererService).run()
            val start = Calendar.getInstance()
            Helpers.resetToStartOfDay(start)
            // Example: started on a Wednesday at 15:00, the window begins at 00:00 on the previous
            // Wednesday.
            start.add(Calendar.DAY_OF_YEAR, -7)
            LoadUnlockEntriesCoroutine(this@AppUsageGathererService, start.timeInMillis, System.currentTimeMillis()).run()
            stopSelf()
        }
        // If the process is killed, the system does not restart the service until it is started
        // again.
        return START_NOT_STICKY
    }

    fun getUsageSessions(manager: UsageStatsManager, start: Long, end: Long): Map<String, List<Pair<Long, Long?>>> {
        val sessions = HashMap<String, MutableList<Pair<Long, Long?>>>()
        val events = manager.queryEvents(start, end)
        val event = UsageEvents.Event()
        while (events.hasNextEvent()) {
            events.getNextEvent(event)
            val list = sessions[event.packageName]
            // A package's session is open while its last pair has a null end; a resume during an
            // open session and a pause without one are both ignored. Example: resume at 1, pause
            // at 2 and resume at 2000 give [(1, 2), (2000, null)].
            val open = list?.last()?.takeIf { it.second == null }
            if (event.eventType == UsageEvents.Event.ACTIVITY_RESUMED && open == null) {
                sessions.getOrPut(event.packageName) { ArrayList() }.add(Pair(event.timeStamp, null))
            } else if (event.eventType == UsageEvents.Event.ACTIVITY_PAUSED && open != null) {
                list[list.lastIndex] = Pair(open.first, event.timeStamp)
            }
        }
        return sessions
    }
}
