/*
 * resetToStartOfDay zeroes a calendar's time fields in place and keeps its date; getAppLabel reads
 * an installed package's label and throws NameNotFoundException for an unknown package.
 */
package helpers

import android.content.Context

import java.util.Calendar

object Helpers {
    fun resetToStartOfDay(calendar: Calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
    }

    fun getAppLabel(context: Context, packageName: String) =
        context.packageManager.run { getApplicationLabel(getApplicationInfo(packageName, 0)).toString() }
}
