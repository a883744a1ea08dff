/*
 * Adapters that connect the customization screen to its view model. Observers copy LiveData values
 * onto the multi-switches, change listeners pass a picked index to the matching setter, and switch
 * listeners save checked states. Delegates built from bound references, such as
 * fragment.viewModel::setOpacity, read the fragment property once, at construction, so the binding
 * and view model must be set first; the lambda forms read them on each call instead.
 */
package ui.customization

import android.view.View
import android.widget.CompoundButton.OnCheckedChangeListener

import androidx.lifecycle.Observer

class OpacityObserver(fragment: CustomizationFragment) : Observer<Int> by Observer(fragment.customizationBinding.multiSwitchOpacity::b)

/**
 * The enum ordinal is the switch index, matching how the view model stores these options.
 */
class SizeObserver(fragment: CustomizationFragment) : Observer<SizeOption> by Observer({ fragment.customizationBinding.multiSwitchSize.b(it.ordinal) })

class VerticalHeightObserver(fragment: CustomizationFragment) :
    Observer<VerticalHeight> by Observer({ fragment.customizationBinding.multiSwitchVerticalHeight.b(it.ordinal) })

class OpacityChangeListener(fragment: CustomizationFragment) : (Int) -> Unit by fragment.viewModel::setOpacity

class HeightChangeListener(fragment: CustomizationFragment) : (Int) -> Unit by fragment.viewModel::setHorizontalHeight

class SizeChangeListener(fragment: CustomizationFragment) : (Int) -> Unit by fragment.viewModel::setSize

class VerticalHeightChangeListener(fragment: CustomizationFragment) : (Int) -> Unit by fragment.viewModel::setVerticalHeight

class NotificationSwitchListener(fragment: CustomizationFragment) :
    OnCheckedChangeListener by OnCheckedChangeListener({ _, checked -> fragment.viewModel.setNotification(checked) })

class ToastSwitchListener(fragment: CustomizationFragment) :
    OnCheckedChangeListener by OnCheckedChangeListener({ _, checked -> fragment.viewModel.setToast(checked) })

class VibrationSwitchListener(fragment: CustomizationFragment) :
    OnCheckedChangeListener by OnCheckedChangeListener({ _, checked -> fragment.viewModel.setVibration(checked) })

/** Also turns off the vibration switch, on which no setting is shown. */
class ResetClickListener(fragment: CustomizationFragment) : View.OnClickListener by View.OnClickListener({
    // reset reloads every LiveData; if VibrationSwitchListener is attached to this switch,
    // unchecking it then stores vibration as false again.
    fragment.viewModel.reset()
    fragment.customizationBinding.switchVibration.isChecked = false
})
