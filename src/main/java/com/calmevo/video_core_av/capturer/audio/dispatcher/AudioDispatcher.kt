package com.calmevo.video_core_av.capturer.audio.dispatcher

/**
 * Base [AudioDispatcher] interface
 *
 */
interface AudioDispatcher {

    /**
     * The state of the dispatcher
     */
    enum class State { UNINITIALIZED, INITIALIZED, STARTED, STOPPED, DISPOSED }

    /**
     * The dispatcher id
     */
    val id: String

    /**
     * The state of te dispatcher
     */
    val state: State

    /**
     * Initialize the dispatcher
     */
    fun init()

    /**
     * Start the dispatcher
     */
    fun start()

    /**
     * Stop the dispatcher
     */
    fun stop()

    /**
     * Dispatcher dispose
     */
    fun dispose()
}
