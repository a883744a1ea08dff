/*
 * More adapters for the customization screen: observers put the horizontal position, the alert
 * switches and the preview indicator onto the views, and the click listeners open the system
 * usage-access settings or show a help dialog.
 */
package ui.customization.listeners

import android.app.AlertDialog
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.widget.FrameLayout

import androidx.lifecycle.Observer

import com.chamelalaboratory.chamela.privacy_guard.R

import ui.customization.CustomizationFragment
import ui.customization.Indicator

class HeightObserver(fragment: CustomizationFragment) : Observer<Int> by Observer(fragment.customizationBinding.multiSwitchHorizontalHeight::b)

class IndicatorObserver(fragment: CustomizationFragment) : Observer<Indicator> by Observer({
    val preview = fragment.customizationBinding.preview
    /**
     * Converts dp to pixels; for example, 24 dp at density 2 gives 48 px, with toInt dropping any
     * fraction.
     */
    val size = (it.sizeDp * preview.resources.displayMetrics.density).toInt()
    /**
     * A new FrameLayout.LayoutParams replaces the old one, and its gravity places the preview
     * inside a FrameLayout parent.
     */
    preview.layoutParams = FrameLayout.LayoutParams(size, size, it.gravity)
    preview.alpha = it.alpha
})

class NotificationObserver(fragment: CustomizationFragment) : Observer<Boolean> by Observer(fragment.customizationBinding.switchNotification::setChecked)

class ToastObserver(fragment: CustomizationFragment) : Observer<Boolean> by Observer(fragment.customizationBinding.switchToast::setChecked)

class ShowSettingsClickListener(fragment: CustomizationFragment) :
    View.OnClickListener by View.OnClickListener({ fragment.startActivity(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)) })

class ShowHelpClickListener(fragment: CustomizationFragment) : View.OnClickListener by View.OnClickListener({
    // The OK button has a null listener, so pressing it just dismisses the dialog.
    AlertDialog.Builder(fragment.requireContext()).setMessage(R.string.help_text).setPositiveButton(android.R.string.ok, null).show()
})
