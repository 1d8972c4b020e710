package com.calmevo.video_core_av.publisher

/**
 * Class that implements an exception during broadcasting operations,
 * it extends [Throwable]
 *
 * @param message
 */
class BroadcastingException(message: String) : Throwable(message)
