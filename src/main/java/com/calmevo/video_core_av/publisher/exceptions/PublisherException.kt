/*
 * A Throwable carrying only a message; it extends Throwable, not Exception, so `catch (e:
 * Exception)` won't catch it.
 */
package com.calmevo.video_core_av.publisher.exceptions

class PublisherException(message: String) : Throwable(message)
