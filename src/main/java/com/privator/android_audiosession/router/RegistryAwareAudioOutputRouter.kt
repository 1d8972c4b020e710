/*
 * Wraps another router and keeps an audio output device registry in step with it. Events from the
 * wrapped router are republished and written into the registry, which updates or sets its current
 * item. Registry changes, failed connections and Bluetooth disconnects are passed to a routing
 * strategy, which may name a target device. That target is then routed automatically unless a
 * system call is ongoing. Only public `route` calls are remembered as user choices, and that
 * memory decides the `isUserChange` flag given to the strategy.
 */
package com.privator.android_audiosession.router

import com.privator.android_audiosession.model.AudioOutputDevice
import com.privator.android_audiosession.registry.AudioOutputDeviceRegistry
import com.privator.android_audiosession.registry.AudioOutputDeviceRegistryObserver
import com.privator.android_audiosession.router.strategy.RoutingStrategy
import com.privator.android_audiosession.session.AudioCallSession
import com.privator.android_audiosession.utils.SystemCallDetector
import com.calmevo.video_utils.ExecutorsServiceFactory
import com.calmevo.video_utils.observer.BaseObserverCollection
import java.lang.reflect.Proxy

internal class RegistryAwareAudioOutputRouter(
    private val registry: AudioOutputDeviceRegistry,
    private val audioOutputRouter: AudioOutputRouter<AudioOutputDevice>,
    private val routingStrategy: RoutingStrategy
) : AudioOutputRouter<AudioOutputDevice> {

    /**
     * Set only by the public `route`; never cleared and never set by automatic routes. After a
     * user picks a device, a later registry change back to that same device still counts as a user
     * change.
     */
    var userChangedAudioOutputDevice: AudioOutputDevice? = null

    @Suppress("UNCHECKED_CAST")
    override val onRouterItemChangedObservers: RouterObserverCollection<AudioOutputDevice> =
        Proxy.newProxyInstance(
            RouterObserverCollection::class.java.classLoader,
            arrayOf(RouterObserverCollection::class.java),
            BaseObserverCollection<OnRouterItemChangedObserver<AudioOutputDevice>>(ExecutorsServiceFactory.mainExecutorService)
        ) as RouterObserverCollection<AudioOutputDevice>

    /**
     * Republishes wrapped-router events first, then updates the registry. A connected item becomes
     * the registry's current item.
     */
    private var internalOnRouterItemChangedObserver =
        object : OnRouterItemChangedObserver<AudioOutputDevice> {

            override fun onItemConnected(item: AudioOutputDevice) {
                onRouterItemChangedObservers.onItemConnected(item)
                registry.currentItem = item
            }

            override fun onItemConnecting(item: AudioOutputDevice) {
                onRouterItemChangedObservers.onItemConnecting(item)
                registry.update(item)
            }

            // A failed item is handed to the strategy as both the removed device and the current
            // device. A null result leaves routing as it is.
            override fun onItemConnectionFailed(
                item: AudioOutputDevice,
                error: RoutingException
            ) {
                onRouterItemChangedObservers.onItemConnectionFailed(item, error)
                val targetDevice =
                    routingStrategy.onAudioOutputDeviceRemoved(
                        item,
                        item,
                        registry.items
                    ) ?: return
                automaticRoute(targetDevice)
            }

            override fun onItemUpdated(item: AudioOutputDevice) {
                registry.update(item)
                val current = registry.currentItem

                // If the currently selected Bluetooth device got disconnected, adjust the routing accordingly.
                val bluetoothDisconnected = current?.identifier == item.identifier && item is AudioOutputDevice.Bluetooth &&
                    item.bluetoothConnectionStatus == AudioOutputDevice.Bluetooth.BluetoothConnectionStatus.DISCONNECTED

                if (bluetoothDisconnected) {
                    val targetDevice =
                        routingStrategy.onAudioOutputDeviceRemoved(
                            item,
                            item,
                            registry.items
                        )
                            ?: return
                    automaticRoute(targetDevice)
                }
            }
        }

    /**
     * Turns registry events into strategy decisions. In each handler, a null target from the
     * strategy means no routing happens.
     */
    private var registryObserver = object : AudioOutputDeviceRegistryObserver {

        override fun onCurrentItemChanged(item: AudioOutputDevice?) {
            // Equality with the last user request; if both the new item and the remembered device
            // are null, this is also true.
            val isUserChange = userChangedAudioOutputDevice == item
            val targetDevice =
                routingStrategy.onAudioOutputDeviceChanged(
                    item,
                    isUserChange,
                    registry.items
                ) ?: return

            automaticRoute(targetDevice)
            AudioCallSession.instance.logger?.debug(2, message = "RegistryAwareAudioOutputRouter.onCurrentItemChanged | current device changed from registry: ${item?.name}, target device: ${targetDevice.name}")
        }

        override fun onItemAdded(item: AudioOutputDevice) {
            val targetDevice =
                routingStrategy.onAudioOutputDeviceAdded(
                    item,
                    registry.currentItem,
                    registry.items
                ) ?: return

            automaticRoute(targetDevice)
            AudioCallSession.instance.logger?.debug(
                2,
                message = "RegistryAwareAudioOutputRouter.onItemAdded | " +
                    "added device on registry: ${item.name}, target device: ${targetDevice.name}"
            )
        }

        override fun onItemRemoved(item: AudioOutputDevice) {
            // While the current item is `None`, removals trigger no automatic routing.
            if (registry.currentItem is AudioOutputDevice.None) return
            val targetDevice =
                routingStrategy.onAudioOutputDeviceRemoved(
                    item,
                    registry.currentItem,
                    registry.items
                ) ?: return

            automaticRoute(targetDevice)
            AudioCallSession.instance.logger?.debug(
                2,
                message = "RegistryAwareAudioOutputRouter.onItemRemoved | " +
                    "removed device from registry: ${item.name}, target device: ${targetDevice.name}"
            )
        }

        override fun onItemUpdated(item: AudioOutputDevice) {}
    }

    init {
        // Observers are attached before the first route, so the events of the initial `None` route
        // already reach the registry.
        registry.addObserver(registryObserver)
        audioOutputRouter.addObserver(internalOnRouterItemChangedObserver)
        // Goes through `internalRoute` rather than `route`, so `userChangedAudioOutputDevice`
        // stays null.
        internalRoute(AudioOutputDevice.None())
    }

    private fun automaticRoute(device: AudioOutputDevice) {
        // Automatic routes are dropped silently during a system call, with no failure callback.
        val shouldNotRoute = SystemCallDetector.hasOngoingSystemCall.replayCache.firstOrNull() == true
        if (shouldNotRoute) return

        // The strategy's device is only used as a key. The registry entry with the same concrete
        // class and name is what gets routed. If no entry matches, nothing is routed.
        val deviceToRoute =
            registry
                .items
                .firstOrNull {
                    it::class.java == device::class.java &&
                        device.name == it.name
                }
                ?: return

        internalRoute(deviceToRoute)
    }

    private fun internalRoute(item: AudioOutputDevice) {
        AudioCallSession.instance.logger?.debug(2, message = "RegistryAwareAudioOutputRouter.route | routing item ${item.name}")
        audioOutputRouter.route(item)
    }

    override fun dispose() {
        registry.removeObserver(registryObserver)
        audioOutputRouter.dispose()
    }

    override fun addObserver(observer: OnRouterItemChangedObserver<AudioOutputDevice>) {
        onRouterItemChangedObservers.add(observer)
    }

    override fun removeObserver(observer: OnRouterItemChangedObserver<AudioOutputDevice>) {
        onRouterItemChangedObservers.remove(observer)
    }

    /**
     * Records the request as the user's choice before routing, so the registry change it causes is
     * reported to the strategy as a user change.
     */
    override fun route(item: AudioOutputDevice) {
        userChangedAudioOutputDevice = item
        internalRoute(item)
    }
}
