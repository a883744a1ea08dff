/*
 * Hand-written view binding for the customization layout: bind wraps the content binding, whose
 * constructor looks up every view by id once. A missing id makes construction fail with
 * NullPointerException, because each property is declared non-null, and a view of another type
 * fails with ClassCastException.
 */
package ui.customization.binding

import android.view.View
import android.widget.CompoundButton

import com.chamelalaboratory.chamela.privacy_guard.R

import multiswitch.MultiSwitch

/**
 * Holds only the content binding and adds no views of its own.
 */
class FragmentCustomizationBinding(val contentCustomization: ContentCustomizationBinding) {
    companion object {
        fun bind(view: View) = FragmentCustomizationBinding(ContentCustomizationBinding(view))
    }
}

class ContentCustomizationBinding(view: View) {
    val preview: View = view.findViewById(R.id.preview)
    val multiSwitchHorizontalHeight: MultiSwitch = view.findViewById(R.id.multi_switch_horizontal_height)
    val multiSwitchOpacity: MultiSwitch = view.findViewById(R.id.multi_switch_opacity)
    val multiSwitchSize: MultiSwitch = view.findViewById(R.id.multi_switch_size)
    val multiSwitchVerticalHeight: MultiSwitch = view.findViewById(R.id.multi_switch_vertical_height)
    val switchNotification: CompoundButton = view.findViewById(R.id.switch_notification)
    val switchToast: CompoundButton = view.findViewById(R.id.switch_toast)
    val switchVibration: CompoundButton = view.findViewById(R.id.switch_vibration)
    val settingsButton: View = view.findViewById(R.id.settings_button)
    val helpButton: View = view.findViewById(R.id.help_button)
    val resetButton: View = view.findViewById(R.id.reset_button)
}
