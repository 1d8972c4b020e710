package com.privator.android_audiosession.router

/**
 * A [Router] that holds resources until it is disposed
 */
interface AudioOutputRouter<T> : Router<T> {

    /**
     * Releases the router's resources and observers
     */
    fun dispose()
}
