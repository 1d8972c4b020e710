/*
 * An open Throwable with a message, which other capturer errors can extend.
 */
package com.calmevo.video_core_av.capturer

open class CapturerException(message: String) : Throwable(message)
