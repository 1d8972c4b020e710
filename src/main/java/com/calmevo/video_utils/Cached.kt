/*
 * A value holder that can also report whether its value is cached.
 */
package com.calmevo.video_utils

interface Cached<T> {
    var value: T
    val isCached: Boolean
}
