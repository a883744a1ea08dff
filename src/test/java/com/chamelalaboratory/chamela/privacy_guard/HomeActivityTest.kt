/*
 * Robolectric tests of the customization screen. They launch HomeActivity, drive the
 * multi-switches and alert switches through clicks, and check what is shown, what the
 * customization preferences store, the preview's size and placement, and which activities,
 * services and dialogs get started.
 */
package com.chamelalaboratory.chamela.privacy_guard

import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.widget.*

import com.chamelalaboratory.chamela.privacy_guard.service.AppUsageGathererService
import com.chamelalaboratory.chamela.privacy_guard.ui_data.home.HomeActivity

import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {
    /**
     * Getters, so each use reads the current application and preferences.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences("customization", 0)
    /**
     * pick takes its indexes in this order: opacity, horizontal, size, vertical.
     */
    private val switches = listOf(R.id.multi_switch_opacity, R.id.multi_switch_horizontal_height, R.id.multi_switch_size, R.id.multi_switch_vertical_height)
    private val alerts = listOf(R.id.switch_notification, R.id.switch_toast, R.id.switch_vibration)
    /**
     * Expected on first launch and after a reset: index 0 on each switch and every alert off.
     */
    private val defaults = listOf(0, 0, 0, 0, false, false, false)

    private fun launch() = Robolectric.buildActivity(HomeActivity::class.java).setup().get()

    private fun HomeActivity.click(id: Int) = findViewById<View>(id).performClick()

    /**
     * Each switch reports the position of its checked child, followed by the checked state of each
     * alert switch.
     */
    private fun HomeActivity.shown() = switches.map { id -> findViewById<RadioGroup>(id).let { it.indexOfChild(it.findViewById(it.checkedRadioButtonId)) } } +
        alerts.map { findViewById<CompoundButton>(it).isChecked }

    /**
     * Clicking a child runs the switch's click handling, just as a user's pick would.
     */
    private fun HomeActivity.pick(vararg indexes: Int) = switches.forEachIndexed { i, id -> findViewById<RadioGroup>(id).getChildAt(indexes[i]).performClick() }

    private fun HomeActivity.preview() = findViewById<View>(R.id.preview).let { listOf(it.alpha, it.layoutParams.width, (it.layoutParams as FrameLayout.LayoutParams).gravity) }

    @Test
    fun startsWithTheCustomizationScreenAndTheGatherer() {
        assertEquals(defaults, launch().shown())
        assertEquals(AppUsageGathererService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun showsTheSavedSettings() {
        launch().run { pick(1, 2, 1, 2); click(R.id.switch_toast) }
        // A new activity reads the saved preferences, so the picks and the toast switch survive
        // the relaunch.
        assertEquals(listOf(1, 2, 1, 2, false, true, false), launch().shown())
    }

    @Test
    fun showsEachPickOnThePreview() {
        // Opacity 2 gives alpha 0.4 and size 2 gives 32 dp, which shows as 32 px at this density;
        // horizontal 1 with vertical 1 gives CENTER_HORIZONTAL or CENTER_VERTICAL, which is
        // Gravity.CENTER.
        assertEquals(listOf(0.4f, 32, Gravity.CENTER), launch().apply { pick(2, 1, 2, 1) }.preview())
    }

    @Test
    fun savesTheAlertSwitches() {
        val activity = launch()
        alerts.forEach { activity.click(it) }
        assertEquals(listOf(true, true, true), listOf("notification", "toast", "vibration").map { prefs.getBoolean(it, false) })
    }

    @Test
    fun resetsEverySetting() {
        val activity = launch()
        activity.pick(2, 2, 2, 2)
        alerts.forEach { activity.click(it) }
        activity.click(R.id.reset_button)
        assertEquals(defaults, activity.shown())
        // After a reset the preview has alpha 1, is 16 dp wide and sits at LEFT or TOP.
        assertEquals(listOf(1f, 16, Gravity.LEFT or Gravity.TOP), activity.preview())
        // No index keys are left after the clear, and every value still stored is false.
        assertTrue(prefs.all.values.all { it == false })
    }

    @Test
    fun opensTheUsageAccessSettings() {
        val activity = launch().apply { click(R.id.settings_button) }
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun showsTheHelp() {
        launch().click(R.id.help_button)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }
}
