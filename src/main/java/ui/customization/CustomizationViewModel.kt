/*
 * Keeps the customization preferences and exposes them to the screen as LiveData. Every setter
 * goes through save, which writes one key and then reloads every value. As a result all the
 * LiveData always mirror what is stored, and the derived Indicator stays in step with its inputs.
 * Stored indexes pick enum constants and table entries by position, so they must stay within 0 to
 * 2.
 */
package ui.customization

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.view.Gravity

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

import ui.customization.CustomizationFragment.Companion.DEFAULT_INDEX

enum class SizeOption { SMALL, MEDIUM, LARGE }

enum class VerticalHeight { TOP, CENTER, BOTTOM }

data class Indicator(val sizeDp: Int, val alpha: Float, val gravity: Int)

class SwitchSettings(private val prefs: SharedPreferences) {
    fun horizontalHeight() = prefs.getInt("horizontalHeight", DEFAULT_INDEX)
    fun opacity() = prefs.getInt("opacity", DEFAULT_INDEX)
}

class CustomizationViewModel(application: Application) : AndroidViewModel(application) {
    private val prefs = application.getSharedPreferences("customization", Context.MODE_PRIVATE)
    private val settings = SwitchSettings(prefs)

    val switchSettings = MutableLiveData(settings)
    val horizontalHeight = MutableLiveData<Int>()
    val opacity = MutableLiveData<Int>()
    val sizeOption = MutableLiveData<SizeOption>()
    val verticalHeight = MutableLiveData<VerticalHeight>()
    val toast = MutableLiveData<Boolean>()
    val notification = MutableLiveData<Boolean>()
    val indicator = MutableLiveData<Indicator>()

    init {
        load()
    }

    private fun load() {
        val size = prefs.getInt("size", DEFAULT_INDEX)
        val vertical = prefs.getInt("verticalHeight", DEFAULT_INDEX)
        horizontalHeight.value = settings.horizontalHeight()
        opacity.value = settings.opacity()
        // An index outside 0 to 2 throws ArrayIndexOutOfBoundsException here, and so do the
        // gravity and alpha tables below.
        sizeOption.value = SizeOption.values()[size]
        verticalHeight.value = VerticalHeight.values()[vertical]
        toast.value = prefs.getBoolean("toast", false)
        notification.value = prefs.getBoolean("notification", false)
        // The horizontal and vertical indexes each pick one gravity, and or combines them; for
        // example, horizontal 2 and vertical 1 give RIGHT or CENTER_VERTICAL.
        val gravity = intArrayOf(Gravity.LEFT, Gravity.CENTER_HORIZONTAL, Gravity.RIGHT)[settings.horizontalHeight()] or
            intArrayOf(Gravity.TOP, Gravity.CENTER_VERTICAL, Gravity.BOTTOM)[vertical]
        // Size 0, 1 and 2 give 16, 24 and 32 dp; opacity 0, 1 and 2 give alpha 1, 0.7 and 0.4.
        indicator.value = Indicator(16 + 8 * size, floatArrayOf(1f, 0.7f, 0.4f)[settings.opacity()], gravity)
    }

    private fun save(change: SharedPreferences.Editor.() -> Unit) {
        // apply() updates the in-memory preferences at once and writes to disk later, so the load
        // that follows already sees the change.
        prefs.edit().apply(change).apply()
        load()
    }

    fun setHorizontalHeight(index: Int) = save { putInt("horizontalHeight", index) }
    fun setOpacity(index: Int) = save { putInt("opacity", index) }
    fun setSize(index: Int) = save { putInt("size", index) }
    fun setVerticalHeight(index: Int) = save { putInt("verticalHeight", index) }
    fun setToast(enabled: Boolean) = save { putBoolean("toast", enabled) }
    fun setNotification(enabled: Boolean) = save { putBoolean("notification", enabled) }
    /**
     * Stored, but load exposes no LiveData for it.
     */
    fun setVibration(enabled: Boolean) = save { putBoolean("vibration", enabled) }

    /**
     * Clearing removes every key, so load falls back to the default index, or to false, for each
     * value.
     */
    fun reset() = save { clear() }
}
