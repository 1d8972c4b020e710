/*
 * Routes audio output to a requested device, handing Bluetooth targets to a Bluetooth router and
 * handling every other target here. Bluetooth router events come back through a private listener
 * and are relayed to this router's observers. Non-Bluetooth targets are handled in one pass: stop
 * SCO audio, report connecting, set the speakerphone flag, record the device and report connected.
 * The shared `currentDevice` field makes repeated routes to the same device do nothing, and it is
 * cleared when a Bluetooth connection fails.
 */
package com.privator.android_audiosession.router

import android.content.Context
import com.privator.android_audiosession.model.AudioOutputDevice
import com.privator.android_audiosession.router.bluetooth.ApiAwareBluetoothAudioOutputRouter
import com.privator.android_audiosession.session.AudioCallSession
import com.privator.android_audiosession.utils.AudioManagerUtils
import com.privator.android_audiosession.utils.SystemCallDetector
import com.calmevo.video_utils.ExecutorsServiceFactory
import com.calmevo.video_utils.observer.BaseObserverCollection
import java.lang.reflect.Proxy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

/**
 * Default AudioOutputRouter implementation
 * @param applicationContext application context
 * @param mainScope scope used by the bluetooth router
 */
internal class DefaultAudioOutputRouter(
    applicationContext: Context,
    mainScope: CoroutineScope = CoroutineScope(Dispatchers.Main)
) : AudioOutputRouter<AudioOutputDevice> {

    /**
     * Relays each Bluetooth router callback to this router's observers, so observers see Bluetooth
     * and non-Bluetooth routing through the same collection.
     */
    private val bluetoothOnRouterItemChangedListener =
        object : OnRouterItemChangedObserver<AudioOutputDevice.Bluetooth> {
            override fun onItemConnecting(item: AudioOutputDevice.Bluetooth) {
                onRouterItemChangedObservers.onItemConnecting(item)
            }

            override fun onItemConnectionFailed(
                item: AudioOutputDevice.Bluetooth,
                error: RoutingException
            ) {
                // Clearing the field on failure lets a later route to the same device pass the
                // equality check in `route` instead of being skipped.
                if (currentDevice == item) currentDevice = null
                onRouterItemChangedObservers.onItemConnectionFailed(item, error)
            }

            override fun onItemUpdated(item: AudioOutputDevice.Bluetooth) {
                onRouterItemChangedObservers.onItemUpdated(item)
            }

            override fun onItemConnected(item: AudioOutputDevice.Bluetooth) {
                onRouterItemChangedObservers.onItemConnected(item)
            }
        }

    /**
     * A dynamic proxy implements `RouterObserverCollection`, with a `BaseObserverCollection` built
     * on the main executor service as its invocation handler. Calling `onItemConnected` and the
     * other callbacks on this object goes through that handler rather than through a hand-written
     * class.
     */
    @Suppress("UNCHECKED_CAST")
    override val onRouterItemChangedObservers: RouterObserverCollection<AudioOutputDevice> =
        Proxy.newProxyInstance(
            RouterObserverCollection::class.java.classLoader,
            arrayOf(RouterObserverCollection::class.java),
            BaseObserverCollection<OnRouterItemChangedObserver<AudioOutputDevice>>(ExecutorsServiceFactory.mainExecutorService)
        ) as RouterObserverCollection<AudioOutputDevice>

    /**
     * Holds the device most recently routed to. For Bluetooth it is set before the connection
     * outcome is known.
     */
    private var currentDevice: AudioOutputDevice? = null

    internal val bluetoothAudioOutputRouter = ApiAwareBluetoothAudioOutputRouter(
        applicationContext,
        mainScope
    )

    init {
        // Registered once at construction. `dispose` disposes the Bluetooth router but does not
        // remove this listener.
        bluetoothAudioOutputRouter.addObserver(bluetoothOnRouterItemChangedListener)
    }

    /**
     * Clears the observers before disposing the Bluetooth router, so events produced during
     * disposal are not relayed to observers.
     */
    override fun dispose() {
        AudioCallSession.instance.logger?.info(2, message = "AudioOutputRouter.dispose | disposing router...")
        onRouterItemChangedObservers.clear()
        bluetoothAudioOutputRouter.dispose()
    }

    /**
     * Route the audio to the request endpoint
     * @param item The [AudioOutputDevice] used as a target for routing
     */
    override fun route(item: AudioOutputDevice) {

        // A repeated request for the device already recorded returns without firing any callback.
        if (currentDevice == item) return

        // `None` is allowed even during a system call. If the replay cache is empty,
        // `firstOrNull()` is null, which is not `true`, so routing goes ahead.
        val shouldNotRoute = item !is AudioOutputDevice.None && SystemCallDetector.hasOngoingSystemCall.replayCache.firstOrNull() == true
        if (shouldNotRoute) {
            onRouterItemChangedObservers.onItemConnectionFailed(item, SystemCallRoutingException())
            return
        }

        AudioCallSession.instance.logger?.debug(2, message = "AudioOutputRouter.route | Internal setting audio device: $item")

        // The outcome of a Bluetooth route arrives later through
        // `bluetoothOnRouterItemChangedListener`, not from this method.
        if (item is AudioOutputDevice.Bluetooth) {
            currentDevice = item
            bluetoothAudioOutputRouter.route(item)
            return
        }

        // SCO audio is stopped before any non-Bluetooth target, so a Bluetooth link does not keep
        // carrying the audio.
        bluetoothAudioOutputRouter.stopScoAudio()
        onRouterItemChangedObservers.onItemConnecting(item)

        // Speakerphone is turned on only when routing to the loudspeaker.
        if (item !is AudioOutputDevice.None)
            // Routing to `None` leaves the flag unchanged. Any other non-Bluetooth device turns it
            // off.
            AudioManagerUtils.audioManager.isSpeakerphoneOn = item is AudioOutputDevice.Loudspeaker

        currentDevice = item
        onRouterItemChangedObservers.onItemConnected(item)
    }

    override fun addObserver(observer: OnRouterItemChangedObserver<AudioOutputDevice>) {
        onRouterItemChangedObservers.add(observer)
    }

    override fun removeObserver(observer: OnRouterItemChangedObserver<AudioOutputDevice>) {
        onRouterItemChangedObservers.remove(observer)
    }
}
