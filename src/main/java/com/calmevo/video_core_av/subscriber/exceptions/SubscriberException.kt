package com.calmevo.video_core_av.subscriber.exceptions

/**
 * Subscriber exception
 */
class SubscriberException(message: String) : Throwable(message)
