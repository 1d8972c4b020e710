package com.calmevo.app_configuration

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.calmevo.app_configuration.databinding.ActivityQrconfigurationBinding

/**
 * The configuration QR code scanner: the camera preview runs while the screen is shown.
 * Decoding QR codes is not written yet; "insert manually" opens the configuration screen.
 */
class QRConfigurationActivity : AppCompatActivity() {

    lateinit var binding: ActivityQrconfigurationBinding
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityQrconfigurationBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.qrView.setLifecycleOwner(this)
        binding.insertManuallyButton.setOnClickListener {
            startActivity(Intent(this, ConfigurationActivity::class.java))
            finish()
        }
    }
}
