/*
 * Hosts the customization screen. It creates the shared CustomizationViewModel through the Android
 * view-model factory and adds CustomizationFragment only on first creation, because the fragment
 * manager restores the fragment after a recreation; it starts the usage gatherer on every
 * onCreate, recreations included.
 */
package com.chamelalaboratory.chamela.privacy_guard.ui_data.home

import android.content.Intent
import android.os.Bundle

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider

import com.chamelalaboratory.chamela.privacy_guard.service.AppUsageGathererService

import ui.customization.CustomizationFragment
import ui.customization.CustomizationViewModel

class HomeActivity : FragmentActivity() {
    lateinit var customizationViewModel: CustomizationViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        customizationViewModel = ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory(application)).get(CustomizationViewModel::class.java)
        if (savedInstanceState == null) supportFragmentManager.beginTransaction().add(android.R.id.content, CustomizationFragment()).commit()
        startService(Intent(this, AppUsageGathererService::class.java))
    }
}
