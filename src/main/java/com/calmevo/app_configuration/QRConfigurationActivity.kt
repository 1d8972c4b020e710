package com.calmevo.app_configuration

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.calmevo.app_configuration.databinding.ActivityQrconfigurationBinding
import com.google.zxing.BinaryBitmap
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.otaliastudios.cameraview.frame.Frame
import com.otaliastudios.cameraview.frame.FrameProcessor
import org.json.JSONObject

/**
 * The configuration QR code scanner: the camera preview runs while the screen is shown, and each
 * preview frame (NV21) is searched for a QR code holding a JSON object named as [AppConfiguration.save]
 * names its values. A recognised code saves them over the saved configuration and leaves the screen;
 * anything else is ignored. "insert manually" opens the configuration screen.
 */
class QRConfigurationActivity : AppCompatActivity(), FrameProcessor {

    lateinit var binding: ActivityQrconfigurationBinding
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityQrconfigurationBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.qrView.setLifecycleOwner(this)
        binding.qrView.addFrameProcessor(this)
        binding.insertManuallyButton.setOnClickListener {
            startActivity(Intent(this, ConfigurationActivity::class.java))
            finish()
        }
    }

    /** Called on the camera view's frame processing thread. */
    override fun process(frame: Frame) {
        val luminance = PlanarYUVLuminanceSource(frame.getData(), frame.size.width, frame.size.height, 0, 0, frame.size.width, frame.size.height, false)
        val text = runCatching { QRCodeReader().decode(BinaryBitmap(HybridBinarizer(luminance))).text }.getOrNull() ?: return
        val json = runCatching { JSONObject(text) }.getOrNull() ?: return
        val configuration = AppConfiguration.read(AppConfiguration.load(this), json) ?: return
        runOnUiThread {
            configuration.save(this)
            LeakCanaryManager.enableLeakCanary(configuration.leakCanary)
            finish()
        }
    }
}
