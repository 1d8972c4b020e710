package com.privator.android_audiosession.router

/**
 * Observes routing results of an AudioOutputDevice.
 */
interface OnRouterItemChangedObserver<T> {

    /**
     * Called when the a [T] is currently connecting
     * @param item the item that is connecting
     */
    fun onItemConnecting(item: T)

    /**
     * Called after the attempt to connect the given [T] failed
     * @param item the item that failed to connect
     * @param error the reason why the connection failed
     */
    fun onItemConnectionFailed(item: T, error: RoutingException)

    /**
     * Called when [T] connection has been updated
     * @param item the updated item
     */
    fun onItemUpdated(item: T)

    /**
     * Called after a [T] has been connected
     * @param item the new connected item
     */
    fun onItemConnected(item: T)

}
