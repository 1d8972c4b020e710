/*
 * Lets the user choose custom or remote mock user details with a radio group and saves the choice
 * immediately. The button matching the saved value is checked before the listener is added, so
 * this initial check does not trigger a save. Any saved value other than REMOTE shows as custom.
 */
package com.calmevo.app_configuration

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.calmevo.app_configuration.databinding.ActivityMockUserDetailsSettingsBinding

/** Picks where the users' details (names, images) come from: custom or remote. Saved at once. */
class MockUserDetailsSettingsActivity : AppCompatActivity() {

    lateinit var binding: ActivityMockUserDetailsSettingsBinding
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMockUserDetailsSettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.mockUserDetailsRadioGroup.check(
            if (AppConfiguration.load(this).mockUserDetails == AppConfiguration.REMOTE) binding.radioButtonUserDetailsRemote.id
            else binding.radioButtonUserDetailsCustom.id
        )
        binding.mockUserDetailsRadioGroup.setOnCheckedChangeListener { _, checkedId ->
            val details = if (checkedId == binding.radioButtonUserDetailsRemote.id) AppConfiguration.REMOTE else AppConfiguration.CUSTOM
            // Loads again on every change, so only mockUserDetails is replaced and every other
            // field stays as saved.
            AppConfiguration.load(this).copy(mockUserDetails = details).save(this)
        }
    }
}
