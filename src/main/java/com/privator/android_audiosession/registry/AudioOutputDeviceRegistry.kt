/*
 * Keeps audio output devices in a list, unique by identifier and re-sorted after every insert, and
 * notifies observers of additions, removals, updates and current-item changes. add first tries
 * update, so a known identifier is never added twice. update replaces only Bluetooth entries that
 * report a change, and re-inserts them through the same sorted insert path.
 */
package com.privator.android_audiosession.registry

import com.privator.android_audiosession.model.AudioOutputDevice
import com.privator.android_audiosession.session.AudioCallSession
import com.calmevo.video_utils.ExecutorsServiceFactory
import com.calmevo.video_utils.observer.BaseObserverCollection

import java.lang.reflect.Proxy

/**
 * @suppress
 * Audio output device registry
 */
internal class AudioOutputDeviceRegistry constructor() : Registry<AudioOutputDevice> {

    private val mutableAudioOutputDeviceList = mutableListOf<AudioOutputDevice>()

    // Observer calls are dispatched through a proxy on the main executor
    override val observersCollection: RegistryObserverCollection = Proxy.newProxyInstance(
        RegistryObserverCollection::class.java.classLoader,
        arrayOf<Class<*>>(RegistryObserverCollection::class.java),
        BaseObserverCollection<RegistryObserver<AudioOutputDevice>>(ExecutorsServiceFactory.mainExecutorService)
    ) as RegistryObserverCollection
    override var sortStrategy: SortStrategy<AudioOutputDevice>? = null
    override var currentItem: AudioOutputDevice? = null
        set(value) {
            // Null assignments are ignored, so the current item cannot be cleared back to null.
            // update runs before the equality check, so a changed Bluetooth entry is refreshed
            // even when the selection stays the same.
            val current = field
            value ?: return
            update(value)
            if (current == value) return
            AudioCallSession.instance.logger?.debug(2, message = "AudioOutputDeviceRegistry.currentItem | setting current item $value...")
            observersCollection.onCurrentItemChanged(value)
            field = value
        }

    private fun getDefaultSortStrategy() {
        sortStrategy = (object : AudioOutputDeviceRegistrySortStrategy {
            override fun sort(items: MutableList<AudioOutputDevice>) {
                AudioCallSession.instance.logger?.info(2, message = "AudioOutputDeviceRegistry.sort | sorting items with default strategy...")
                // Null names count as empty strings and so sort first. String.compareTo is
                // case-sensitive, so "Speaker" sorts before "earpiece" because 'S' precedes 'e'.
                items.sortWith { first, second -> (first.name ?: "").compareTo(second.name ?: "") }

            }
        })
    }

    /**
     * Sends no notification; add and update do that. Returns false when the identifier is already
     * present.
     */
    private fun addAudioOutputDeviceToListAndSort(audioOutputDevice: AudioOutputDevice): Boolean {
        val current = mutableAudioOutputDeviceList.find { it.identifier == audioOutputDevice.identifier }
        if (current != null) return false
        AudioCallSession.instance.logger?.debug(2, message = "AudioOutputDeviceRegistry.add | adding item ${audioOutputDevice.name}...")
        mutableAudioOutputDeviceList.add(audioOutputDevice)
        sort()
        return true
    }

    /**
     * Returns a copy, so callers cannot change the registry's list.
     */
    override val items
        get() = mutableAudioOutputDeviceList.toList()

    override fun addObserver(observer: RegistryObserver<AudioOutputDevice>) {
        observersCollection.add(observer)
    }

    override fun removeObserver(observer: RegistryObserver<AudioOutputDevice>) {
        observersCollection.remove(observer)
    }

    override fun clear() {
        AudioCallSession.instance.logger?.info(2, message = "AudioOutputDeviceRegistry.clear | clearing items...")
        // Iterates over a copy because removing from the list being iterated would throw
        // ConcurrentModificationException. currentItem is left unchanged.
        val audioOutputDeviceList = mutableAudioOutputDeviceList.toList()
        audioOutputDeviceList.forEach {
            mutableAudioOutputDeviceList.remove(it)
            observersCollection.forEach { observer -> observer.onItemRemoved(it) }
        }
    }

    override fun sort() {
        AudioCallSession.instance.logger?.info(2, message = "AudioOutputDeviceRegistry.sort | sorting items...")
        // The default strategy is installed lazily here, which is what makes the non-null
        // assertion below hold.
        if (sortStrategy == null) getDefaultSortStrategy()
        sortStrategy!!.sort(mutableAudioOutputDeviceList)
    }

    override fun add(audioOutputDevice: AudioOutputDevice) {
        // Any known identifier ends the call here: update handles changed Bluetooth entries, and
        // the search catches all the others. So onItemAdded fires only for new identifiers.
        val containedItem = update(audioOutputDevice) || mutableAudioOutputDeviceList.find { it.identifier == audioOutputDevice.identifier } != null
        if (containedItem) return
        val added = addAudioOutputDeviceToListAndSort(audioOutputDevice)
        if (added) observersCollection.onItemAdded(audioOutputDevice)
    }

    override fun remove(audioOutputDevice: AudioOutputDevice) {
        // Matching is by identifier, so the stored instance is removed while observers receive the
        // argument, which may be a different object.
        val current = mutableAudioOutputDeviceList.find { it.identifier == audioOutputDevice.identifier } ?: return
        AudioCallSession.instance.logger?.debug(2, message = "AudioOutputDeviceRegistry.remove | removing item ${audioOutputDevice.name}...")
        mutableAudioOutputDeviceList.remove(current)
        observersCollection.onItemRemoved((audioOutputDevice))
    }

    override fun update(audioOutputDevice: AudioOutputDevice): Boolean {
        // Returns false without changes when the identifier is unknown, the stored entry is not
        // Bluetooth, or hasChanged reports no difference.
        val currentItem = mutableAudioOutputDeviceList.find { it.identifier == audioOutputDevice.identifier } ?: return false
        if (currentItem !is AudioOutputDevice.Bluetooth) return false
        if (audioOutputDevice is AudioOutputDevice.Bluetooth && !currentItem.hasChanged(audioOutputDevice)) return false
        AudioCallSession.instance.logger?.debug(2, message = "AudioOutputDeviceRegistry.update | updating item ${audioOutputDevice.name}...")
        // The old entry must be removed first, because the insert helper refuses a duplicate
        // identifier. A missing battery level is taken from the stored entry: stored 80 with
        // incoming null gives 80.
        mutableAudioOutputDeviceList.removeAt(mutableAudioOutputDeviceList.indexOf(currentItem))
        (audioOutputDevice as AudioOutputDevice.Bluetooth).batteryLevel = audioOutputDevice.batteryLevel ?: currentItem.batteryLevel
        addAudioOutputDeviceToListAndSort(audioOutputDevice)
        observersCollection.onItemUpdated(audioOutputDevice)
        return true
    }
}
