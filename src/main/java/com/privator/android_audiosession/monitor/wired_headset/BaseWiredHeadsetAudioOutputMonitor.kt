package com.privator.android_audiosession.monitor.wired_headset

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat
import com.privator.android_audiosession.model.AudioOutputDevice
import com.privator.android_audiosession.monitor.AudioOutputDeviceMonitorObserver
import com.privator.android_audiosession.monitor.BaseAudioOutputDeviceMonitor
import com.calmevo.video_utils.ExecutorsServiceFactory
import com.calmevo.video_utils.observer.BaseObserverCollection
import com.calmevo.video_utils.observer.ObserverCollection
import java.lang.reflect.Proxy

/**
 * Base wired headset audio output monitor
 *
 * @param applicationContext The application context to monitor
 */
@Suppress("UNCHECKED_CAST")
abstract class BaseWiredHeadsetAudioOutputMonitor<T : AudioOutputDevice>(private val applicationContext: Context) : BaseAudioOutputDeviceMonitor<T>(
    // observers are notified through a proxied collection running on the main executor
    Proxy.newProxyInstance(
        ObserverCollection::class.java.classLoader,
        arrayOf(ObserverCollection::class.java),
        BaseObserverCollection<AudioOutputDeviceMonitorObserver<T>>(ExecutorsServiceFactory.mainExecutorService)
    ) as ObserverCollection<AudioOutputDeviceMonitorObserver<T>>
) {

    /**
     * The wired headset receiver
     */
    internal var wiredHeadsetReceiver = WiredHeadsetReceiver(object : WiredHeadsetReceiverListener {
        override fun onWiredHeadsetPlugged() = this@BaseWiredHeadsetAudioOutputMonitor.onWiredHeadsetPlugged()

        override fun onWiredHeadsetUnplugged() = this@BaseWiredHeadsetAudioOutputMonitor.onWiredHeadsetUnplugged()
    })

    override fun start() {
        super.start()
        // ACTION_HEADSET_PLUG is a sticky broadcast, so registering replays the last plug state
        // right away. The receiver must be exported to get this system broadcast. It is registered
        // on the application context so that stop() unregisters from the same context.
        ContextCompat.registerReceiver(applicationContext.applicationContext, wiredHeadsetReceiver, IntentFilter(Intent.ACTION_HEADSET_PLUG), ContextCompat.RECEIVER_EXPORTED)
    }

    override fun stop() {
        super.stop()
        // unregisterReceiver throws if the receiver is not registered, for example when stop()
        // runs without start() or runs twice. runCatching swallows that.
        kotlin.runCatching { applicationContext.applicationContext?.unregisterReceiver(wiredHeadsetReceiver) }
    }

    /**
     * Executed when the wired headset is plugged
     */
    abstract fun onWiredHeadsetPlugged()

    /**
     * Executed when the wired headset is unplugged
     */
    abstract fun onWiredHeadsetUnplugged()
}
