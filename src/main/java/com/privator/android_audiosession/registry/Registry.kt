package com.privator.android_audiosession.registry

import com.calmevo.video_utils.observer.ObserverCollection

/**
 * A registry interface responsible for adding, updating, removing and notifying observers about items added/removed/updated.
 * @param T - type parameter for the class which should be handled by the registry
 */
interface Registry<T : Any> {

    /**
     * ObserverCollection which has all the observers to notify
     */
    val observersCollection: ObserverCollection<RegistryObserver<T>>

    /**
     * List of items that the registry manages
     */
    val items: List<T>

    /**
     * The current item
     */
    var currentItem: T?

    /**
     * The sort strategy to use while sorting registry items
     */
    var sortStrategy: SortStrategy<T>?

    /**
     * Sorts the registry's items with the [sortStrategy]
     */
    fun sort()

    /**
     * Adds an item to the registry
     * @param audioOutputDevice an item to be added to the registry [items]
     */
    fun add(audioOutputDevice: T)

    /**
     * Updates an item in the registry
     * @param audioOutputDevice the item to be updated in the registry [items]
     */
    fun update(audioOutputDevice: T): Boolean

    /**
     * Removes all the items from the registry
     */
    fun clear()

    /**
     * Removes an item from the registry
     */
    fun remove(audioOutputDevice: T)

    /**
     * Adds an observer to the registry.
     * @param observer an observer which needs to be notified about items change
     */
    fun addObserver(observer: RegistryObserver<T>)

    /**
     * Removes an observer from the registry
     * @param observer an observer which should not be notified anymore
     */
    fun removeObserver(observer: RegistryObserver<T>)
}
