/*
 * Edits the saved AppConfiguration through custom preference views: onCreate fills them from
 * preferences, and onPause copies them back and saves, so leaving the screen is the only save
 * point here. The push provider list shows either the FCM fields or the HMS app id. The watermark
 * row borrows the activity's document picker. The mock user details row opens a separate screen
 * that saves its own setting, and read starts from a fresh load so that setting is kept rather
 * than overwritten.
 */
package com.calmevo.app_configuration

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.calmevo.app_configuration.databinding.ActionbarLayoutBinding
import com.calmevo.app_configuration.databinding.ActivityConfigurationBinding
import com.calmevo.app_configuration.views.ConfigurationEditTextPreference

/**
 * The configuration screen: shows the saved [AppConfiguration] and saves what is on the screen
 * whenever the screen is left.
 */
class ConfigurationActivity : AppCompatActivity() {

    /**
     * Set in onCreate; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var binding: ActivityConfigurationBinding
        private set

    /** Not in the binding: the demo backend's address, which the login screen uses. */
    lateinit var demoBackendUrl: ConfigurationEditTextPreference
        private set

    /**
     * Holds the watermark view's callback between launching the picker and receiving its result.
     * In a recreated activity it starts null, so a result arriving there is not passed on.
     */
    private var onImageChosen: ((Uri) -> Unit)? = null

    /**
     * Registered in a field initializer, before the activity is created, as
     * registerForActivityResult requires.
     */
    private val chooseImage = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            // Keeps read access to the document across restarts, so the uri string saved as
            // watermarkImage can still be opened later.
            contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            onImageChosen?.invoke(uri)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val frame = ActionbarLayoutBinding.inflate(layoutInflater)
        // Inflated into the frame's scroll container and attached, so the configuration rows
        // scroll below the toolbar.
        binding = ActivityConfigurationBinding.inflate(layoutInflater, frame.scroll, true)
        // The !! makes startup fail at once if the inflated layout has no view with this id.
        demoBackendUrl = binding.root.findViewById<ConfigurationEditTextPreference>(R.id.demo_backend_url)!!
        setContentView(frame.root)
        setSupportActionBar(frame.toolbar)
        setTitle(R.string.configuration_title)

        // Set before show, so the pushProvider assignment in show fires it and hides the unused
        // provider fields from the start. For example, "none" hides both.
        binding.pushProvider.onValueChanged = { provider ->
            binding.fcmConfigurationFields.visibility = if (provider == "fcm") View.VISIBLE else View.GONE
            binding.hmsAppId.visibility = if (provider == "hms") View.VISIBLE else View.GONE
        }
        binding.mockUserDetails.setOnClickListener {
            startActivity(Intent(this, MockUserDetailsSettingsActivity::class.java))
        }
        binding.watermark.onChooseImage = { chosen ->
            onImageChosen = chosen
            chooseImage.launch(arrayOf("image/*"))
        }
        show(AppConfiguration.load(this))
    }

    override fun onResume() {
        super.onResume()
        // The mock user details screen changes this one setting itself.
        binding.mockUserDetails.summary = getString(
            if (AppConfiguration.load(this).mockUserDetails == AppConfiguration.REMOTE) R.string.mock_user_details_remote
            else R.string.mock_user_details_custom
        )
    }

    /**
     * This also runs when the mock user details screen opens, so this save happens before that
     * screen writes its own setting, and neither overwrites the other.
     */
    override fun onPause() {
        super.onPause()
        val configuration = read()
        configuration.save(this)
        // Applies the saved LeakCanary flag right away, without waiting for a restart.
        LeakCanaryManager.enableLeakCanary(configuration.leakCanary)
    }

    private fun show(c: AppConfiguration) = with(binding) {
        appId.value = c.appId
        apiKey.value = c.apiKey
        demoBackendUrl.value = c.demoBackendUrl
        environment.value = c.environment
        region.value = c.region
        pushProvider.value = c.pushProvider
        firebaseProjectNumber.value = c.firebaseProjectNumber
        firebaseProjectId.value = c.firebaseProjectId
        firebaseMobileAppId.value = c.firebaseMobileAppId
        firebaseApiKey.value = c.firebaseApiKey
        hmsAppId.value = c.hmsAppId
        leakCanary.checked = c.leakCanary
        // An empty saved string means no image; otherwise the string written by read is parsed
        // back into a uri.
        watermark.imageUri = c.watermarkImage.takeIf { it.isNotEmpty() }?.let(Uri::parse)
        watermark.text = c.watermarkText
    }

    private fun read() = with(binding) {
        // Starts from a fresh load so that mockUserDetails, which has no view on this screen,
        // keeps the value its own screen saved.
        AppConfiguration.load(this@ConfigurationActivity).copy(
            appId = appId.value,
            apiKey = apiKey.value,
            demoBackendUrl = demoBackendUrl.value,
            environment = environment.value,
            region = region.value,
            pushProvider = pushProvider.value,
            firebaseProjectNumber = firebaseProjectNumber.value,
            firebaseProjectId = firebaseProjectId.value,
            firebaseMobileAppId = firebaseMobileAppId.value,
            firebaseApiKey = firebaseApiKey.value,
            hmsAppId = hmsAppId.value,
            leakCanary = leakCanary.checked,
            watermarkImage = watermark.imageUri?.toString() ?: "",
            watermarkText = watermark.text,
        )
    }
}
