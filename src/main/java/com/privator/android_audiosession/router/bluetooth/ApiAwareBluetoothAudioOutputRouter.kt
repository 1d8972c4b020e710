package com.privator.android_audiosession.router.bluetooth

import android.content.Context
import com.privator.android_audiosession.model.AudioOutputDevice
import com.privator.android_audiosession.router.OnRouterItemChangedObserver
import com.privator.android_audiosession.router.RouterObserverCollection
import com.privator.android_audiosession.router.bluetooth.BluetoothAudioOutputRouter.State
import com.privator.android_audiosession.session.BluetoothNearbyDevicesPermissionObserver
import com.calmevo.video_utils.ExecutorsServiceFactory
import com.calmevo.video_utils.observer.ObserverFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * ApiAwareBluetoothAudioOutputRouter
 *
 * @param applicationContext Context
 * @param mainScope CoroutineScope
 * @constructor
 */
internal class ApiAwareBluetoothAudioOutputRouter(private val applicationContext: Context, val mainScope: CoroutineScope = CoroutineScope(Dispatchers.Main)) : BluetoothAudioOutputRouter {

    /**
     * Router
     */
    private lateinit var router: BluetoothAudioOutputRouter

    /**
     * AdvancedBluetoothAudioOutputRouter
     */
    private val advancedBluetoothAudioOutputRouter by lazy { AdvancedBluetoothAudioOutputRouter(applicationContext) }

    /**
     * GenericBluetoothAudioOutputRouter
     */
    private val genericBluetoothAudioOutputRouter by lazy { GenericBluetoothAudioOutputRouter(applicationContext) }

    /**
     * State of the current router
     */
    override val state: State
        get() = router.state

    /**
     * Pick the router before its state is read.
     */
    init {
        getBluetoothRouter()
    }

    /**
     * On router item changed observers
     */
    override val onRouterItemChangedObservers: RouterObserverCollection<AudioOutputDevice.Bluetooth> = ObserverFactory.create<RouterObserverCollection<AudioOutputDevice.Bluetooth>>(ExecutorsServiceFactory.mainExecutorService)

    /**
     * This block comes after the observer collection is declared, so the collection exists before
     * the collector reads it.
     */
    init {
        // Once state is DISPOSED, permission changes no longer swap or dispose routers.
        BluetoothNearbyDevicesPermissionObserver.hasNearbyDevicesPermission
            .filter { state != State.DISPOSED }
            .onEach updateRouter@ { hasPermission ->
                if (hasPermission && ::router.isInitialized) (router as? GenericBluetoothAudioOutputRouter)?.dispose()
                // Dispose only the router being replaced. If the router is already the right kind,
                // the cast yields null and nothing is disposed.
                if (!hasPermission && ::router.isInitialized) (router as? AdvancedBluetoothAudioOutputRouter)?.dispose()

                // Switching back reuses the lazily created instance unless it was disposed.
                getBluetoothRouter()
                // Replay every stored observer onto the current router, skipping any already
                // registered, so none is added twice.
                onRouterItemChangedObservers.forEach { router.onRouterItemChangedObservers.contains(it) { res -> if (!res) router.addObserver(it) } }
            }
            .launchIn(mainScope)
    }

    /**
     * Get the correct bluetooth device router based on the app permissions
     */
    private fun getBluetoothRouter() {
        // Only the router that gets picked is ever constructed. One disposed by an earlier switch
        // is replaced by a new router of its kind.
        router = if (BluetoothNearbyDevicesPermissionObserver.hasNearbyDevicesPermission.value) advancedBluetoothAudioOutputRouter.takeIf { it.state != State.DISPOSED } ?: AdvancedBluetoothAudioOutputRouter(applicationContext)
        else genericBluetoothAudioOutputRouter.takeIf { it.state != State.DISPOSED } ?: GenericBluetoothAudioOutputRouter(applicationContext)
    }

    /**
     * Stop sco audio
     */
    override fun stopScoAudio() = router.stopScoAudio()

    /**
     * onScoAudioConnected
     */
    override fun onScoAudioConnected() = router.onScoAudioConnected()

    /**
     * onScoAudioDisconnected
     */
    override fun onScoAudioDisconnected() = router.onScoAudioDisconnected()

    /**
     * Route audio to
     */
    override fun route(item: AudioOutputDevice.Bluetooth) = router.route(item)

    /**
     * Add observer
     *
     * @param observer OnRouterItemChangedObserver<AudioOutputDevice.Bluetooth>
     */
    override fun addObserver(observer: OnRouterItemChangedObserver<AudioOutputDevice.Bluetooth>) {
        // Keep the observer here so it is re-added to whichever router is selected after a
        // permission change.
        onRouterItemChangedObservers.add(observer)
        if (!::router.isInitialized) return
        router.addObserver(observer)
    }

    /**
     * Remove observer
     *
     * @param observer OnRouterItemChangedObserver<AudioOutputDevice.Bluetooth>
     */
    override fun removeObserver(observer: OnRouterItemChangedObserver<AudioOutputDevice.Bluetooth>) {
        // Drop it here too, or the next router switch would register it again.
        onRouterItemChangedObservers.remove(observer)
        if (!::router.isInitialized) return
        router.removeObserver(observer)
    }

    /**
     * Dispose
     */
    override fun dispose() = router.dispose()
}
