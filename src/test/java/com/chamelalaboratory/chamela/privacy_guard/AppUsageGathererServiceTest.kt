/*
 * Runs the gatherer service under Robolectric against a local store server and shadowed usage
 * events. It then reads all three tables back as strings, with timestamps relative to t, to check
 * categories, sessions and screen-on periods across repeated runs.
 */
package com.chamelalaboratory.chamela.privacy_guard

import android.app.usage.UsageEvents.Event.*
import android.app.usage.UsageStatsManager
import android.content.pm.*

import com.chamelalaboratory.chamela.privacy_guard.persistence.AppDatabase
import com.chamelalaboratory.chamela.privacy_guard.service.AppUsageGathererService

import java.io.File

import kotlinx.coroutines.*

import org.junit.*
import org.junit.Assert.assertEquals
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

import store.startStore

@RunWith(RobolectricTestRunner::class)
class AppUsageGathererServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val listing = File.createTempFile("categories", ".tsv")
    /**
     * Port 0 lets the system pick a free port, which store.address then reports.
     */
    private val store = startStore(listing, 0)
    /**
     * One hour back, inside the gatherer's seven-day window.
     */
    private val t = System.currentTimeMillis() - 3_600_000

    init {
        // Points CategoryFetcher at the local server instead of the real store.
        System.setProperty("category.store.url", "http://localhost:${store.address.port}/store/apps/details?id=")
        // The database is a process-wide singleton, so rows left by earlier tests are removed
        // first.
        runBlocking(Dispatchers.IO) { AppDatabase.getInstance(app).clearAllTables() }
    }

    @After
    fun stopStore() = store.stop(0)

    private fun event(packageName: String, offset: Int, type: Int) =
        shadowOf(app.getSystemService(UsageStatsManager::class.java)).addEvent(packageName, t + offset, type)

    private fun gather(): Set<String> {
        val service = Robolectric.buildService(AppUsageGathererService::class.java).create().startCommand(0, 1).get()
        // Each table becomes three columns; a null end minus t stays null and reads back as the
        // string null.
        val sql = "SELECT packageName, category, '' FROM AppCategory UNION ALL SELECT packageName, startTimestamp - $t, endTimestamp - $t " +
            "FROM AppUsageEntry UNION ALL SELECT '', startTimestamp - $t, endTimestamp - $t FROM ScreenUsageEntry"
        return runBlocking(Dispatchers.IO) {
            service.gathering.join()
            AppDatabase.getInstance(app).query(sql, null).use {
                // trim drops the trailing space that the empty third column leaves on category
                // rows, and the app's own package, which has no category, is removed from the set.
                List(it.count) { _ -> it.moveToNext(); "${it.getString(0)} ${it.getString(1)} ${it.getString(2)}".trim() }.toSet() - "${app.packageName} null"
            }
        }
    }

    @Test
    fun storesCategoriesAndFetchesMissingOnesAgain() {
        // com.system carries FLAG_SYSTEM and is expected nowhere in the results.
        for ((packageName, flags) in listOf("com.listed" to 0, "com.unlisted" to 0, "com.system" to ApplicationInfo.FLAG_SYSTEM)) {
            shadowOf(app.packageManager).installPackage(PackageInfo().also {
                it.packageName = packageName
                it.applicationInfo = ApplicationInfo().also { info -> info.flags = flags }
            })
        }
        listing.writeText("com.listed\tGAME_PUZZLE\n")
        // The store answers 404 for com.unlisted, so it is stored with a null category; once it is
        // listed, the next run fills the category in.
        assertEquals(setOf("com.listed GAME_PUZZLE", "com.unlisted null"), gather())
        listing.appendText("com.unlisted\tTOOLS\n")
        assertEquals(setOf("com.listed GAME_PUZZLE", "com.unlisted TOOLS"), gather())
    }

    @Test
    fun storesSessionsAndEndsAnOpenOneOnALaterRun() {
        event("com.a", 0, ACTIVITY_RESUMED)
        event("com.b", 1, ACTIVITY_RESUMED)
        event("com.b", 2, ACTIVITY_PAUSED)
        event("com.b", 2000, ACTIVITY_RESUMED)
        // com.a stays open, while com.b closes at 2 and reopens at 2000.
        assertEquals(setOf("com.a 0 null", "com.b 1 2", "com.b 2000 null"), gather())
        event("com.b", 5000, ACTIVITY_PAUSED)
        // The later pause ends the stored open entry instead of adding a new row.
        assertEquals(setOf("com.a 0 null", "com.b 1 2", "com.b 2000 5000"), gather())
    }

    @Test
    fun storesScreenOnPeriodsOfASecondOrMore() {
        // Even indexes turn the screen on, giving periods 0 to 5000, 6000 to 6500 and 7000 onward;
        // the half-second period is not stored.
        listOf(0, 5000, 6000, 6500, 7000).forEachIndexed { i, offset -> event("android", offset, if (i % 2 == 0) SCREEN_INTERACTIVE else SCREEN_NON_INTERACTIVE) }
        assertEquals(setOf("0 5000", "7000 null"), gather())
    }
}
