package com.privator.android_audiosession.router

/**
 * Interface defining the logic that should be implemented to route the audio.
 * It is strongly encouraged to release resources by removing the observers when the router is not needed anymore.
 */
interface Router<T> {

    /**
     * Observable router for Router items connection status.
     */
    val onRouterItemChangedObservers: RouterObserverCollection<T>

    /**
     * Route the audio to the request T
     * @param item The [T] used as a target for routing
     */
    fun route(item: T)

    /**
     * Adds a [OnRouterItemChangedObserver] instance to listen to [T] connection status
     * @param observer the [OnRouterItemChangedObserver] to be notified when a connection status update on routing occurs
     */
    fun addObserver(observer: OnRouterItemChangedObserver<T>)

    /**
     * Removes a [OnRouterItemChangedObserver] instance to stop listening to [T] connection status
     * @param observer the [OnRouterItemChangedObserver] to be notified when a connection status update on routing occurs
     */
    fun removeObserver(observer: OnRouterItemChangedObserver<T>)
}
