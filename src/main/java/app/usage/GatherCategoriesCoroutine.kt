/*
 * Assigns a category to every installed app and keeps the results in the app category table, with
 * GathererState.isGatheringCategories set while it runs. Each package is looked up in the database
 * first. Only unknown packages, and stored rows whose category is still null, trigger a fetch
 * through CategoryFetcher. New rows and repaired rows are collected in two separate lists. They
 * are written after the loop as one insert batch and one update batch, so nothing is written while
 * fetches are still running.
 */
package app.usage

import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.util.Log

import category.CategoryFetcher

import com.chamelalaboratory.chamela.privacy_guard.persistence.AppDatabase
import com.chamelalaboratory.chamela.privacy_guard.service.AppUsageGathererService

import model.AppCategory

import state.GathererState

class GatherCategoriesCoroutine(private val service: AppUsageGathererService) {
    public suspend fun run() {
        GathererState.isGatheringCategories = true

        val start = System.nanoTime()
        val installedPackages = service.packageManager.getInstalledApplications(PackageManager.GET_META_DATA)
        val categoryDownloadQueue = CategoryFetcher.Provider.getInstance()

        val categories = ArrayList<AppCategory>()
        val updatedCategories = ArrayList<AppCategory>()
        for (packageInfo in installedPackages) {
            try {
                val databaseCategory = AppDatabase.getInstance(service).appCategoryDao().findByPackageName(packageInfo.packageName)
                if (databaseCategory == null) {
                    val category = categoryDownloadQueue.fetchCategory(packageInfo.packageName)
                    categories.add(AppCategory(packageInfo.packageName, category))
                } else {
                    // A stored row with a null category is one whose fetch failed before; it is
                    // fetched again and queued for update rather than insert.
                    if (databaseCategory.category == null) {
                        databaseCategory.category = categoryDownloadQueue.fetchCategory(packageInfo.packageName)
                        updatedCategories.add(databaseCategory)
                    }
                }
            } catch (ex: Exception) {
                // only non-system apps are stored without a category
                if ((packageInfo.flags and ApplicationInfo.FLAG_SYSTEM) == 0) {
                    // Failures from the lookup or the fetch end up here. A non-system app with no
                    // row gets one with a null category, which the branch above retries on a later
                    // run. A system app that failed is stored nowhere, so it is treated as new
                    // again next time.
                    val databaseCategory = AppDatabase.getInstance(service).appCategoryDao().findByPackageName(packageInfo.packageName)
                    if (databaseCategory == null) {
                        categories.add(AppCategory(packageInfo.packageName, null))
                        Log.d("DW_LOGGING", "[AppUsageGathererService] No play store page available for app " + packageInfo.packageName)
                    }
                }
            }
        }

        if (categories.size > 0) {
            val appDao = AppDatabase.getInstance(service).appCategoryDao()
            appDao.insertAll(categories)
            Log.d("DW_LOGGING", "[AppUsageGathererService] Gathered " + categories.size + " new categories")
        }

        if (updatedCategories.size > 0) {
            val appDao = AppDatabase.getInstance(service).appCategoryDao()
            appDao.updateAll(updatedCategories)
            Log.d("DW_LOGGING", "[AppUsageGathererService] Updated " + updatedCategories.size + " new categories")
        }

        val end = System.nanoTime()
        // Integer division truncates, so 2,500,000,000 ns is logged as 2 seconds, and any run
        // under one second is logged as 0.
        Log.d("DW_LOGGING", "[AppUsageGathererService] Category gathering elapsed time " + (end - start) / 1000000000 + " seconds")
        GathererState.isGatheringCategories = false
    }
}
