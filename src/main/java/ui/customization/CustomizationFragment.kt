/*
 * Builds the customization screen by binding the inflated view, taking the shared view model from
 * the hosting HomeActivity, and seeding four multi-switch controls from the model's current
 * values. It then registers observers on the model's live data and attaches listeners to the
 * controls, each given the fragment. The fields must be assigned first, since the observers and
 * listeners read them later.
 */
package ui.customization

import android.os.Bundle
import android.view.View

import androidx.fragment.app.Fragment

import com.chamelalaboratory.chamela.privacy_guard.R
import com.chamelalaboratory.chamela.privacy_guard.ui_data.home.HomeActivity

import ui.customization.binding.ContentCustomizationBinding
import ui.customization.binding.FragmentCustomizationBinding
import ui.customization.listeners.HeightObserver
import ui.customization.listeners.IndicatorObserver
import ui.customization.listeners.NotificationObserver
import ui.customization.listeners.ShowHelpClickListener
import ui.customization.listeners.ShowSettingsClickListener
import ui.customization.listeners.ToastObserver

class CustomizationFragment : Fragment(R.layout.fragment_customization) {

    companion object {
        const val DEFAULT_INDEX = 0
    }

    /**
     * Lateinit, so reading these before onViewCreated throws UninitializedPropertyAccessException.
     */
    lateinit var viewModel: CustomizationViewModel
    lateinit var binding: FragmentCustomizationBinding
    lateinit var customizationBinding: ContentCustomizationBinding

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding = FragmentCustomizationBinding.bind(view)
        customizationBinding = binding.contentCustomization
        // Throws ClassCastException if the fragment is hosted by any activity other than
        // HomeActivity.
        viewModel = (activity as HomeActivity).customizationViewModel

        customizationBinding.run {
            // Each !! throws a NullPointerException if the live data has no value yet, so the
            // model must be populated before this view is created.
            multiSwitchHorizontalHeight.b(viewModel.switchSettings.value!!.horizontalHeight())
            multiSwitchOpacity.b(viewModel.switchSettings.value!!.opacity())
            multiSwitchSize.b(viewModel.sizeOption.value!!.ordinal)
            multiSwitchVerticalHeight.b(viewModel.verticalHeight.value!!.ordinal)
        }

        // Observing with viewLifecycleOwner rather than the fragment stops delivery when the view
        // is destroyed, so callbacks never touch a stale binding.
        viewModel.horizontalHeight.observe(viewLifecycleOwner, HeightObserver(this))
        viewModel.opacity.observe(viewLifecycleOwner, OpacityObserver(this))
        viewModel.sizeOption.observe(viewLifecycleOwner, SizeObserver(this))
        viewModel.verticalHeight.observe(viewLifecycleOwner, VerticalHeightObserver(this))


        customizationBinding.run {
            // Inside run, plain this is the binding, so the label is needed to pass the fragment
            // itself.
            settingsButton.setOnClickListener(ShowSettingsClickListener(this@CustomizationFragment))
            helpButton.setOnClickListener(ShowHelpClickListener(this@CustomizationFragment))
            multiSwitchOpacity.z = OpacityChangeListener(this@CustomizationFragment)
            multiSwitchHorizontalHeight.z = HeightChangeListener(this@CustomizationFragment)
        }

        viewModel.indicator.observe(viewLifecycleOwner, IndicatorObserver(this))
        viewModel.toast.observe(viewLifecycleOwner, ToastObserver(this))
        viewModel.notification.observe(viewLifecycleOwner, NotificationObserver(this))

        customizationBinding.run {
            multiSwitchSize.z = SizeChangeListener(this@CustomizationFragment)
            multiSwitchVerticalHeight.z = VerticalHeightChangeListener(this@CustomizationFragment)
            // Switch listeners are attached after the observers are registered.
            switchNotification.setOnCheckedChangeListener(NotificationSwitchListener(this@CustomizationFragment))
            switchToast.setOnCheckedChangeListener(ToastSwitchListener(this@CustomizationFragment))
            switchVibration.setOnCheckedChangeListener(VibrationSwitchListener(this@CustomizationFragment))
            resetButton.setOnClickListener(ResetClickListener(this@CustomizationFragment))
        }
    }

}
