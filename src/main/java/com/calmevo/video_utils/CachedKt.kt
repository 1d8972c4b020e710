/*
 * Builds Cached values from an initializer, and lets any Cached back a Kotlin delegated property
 * through the getValue and setValue operators.
 */
@file:JvmName("CachedKt")

package com.calmevo.video_utils

import kotlin.reflect.KProperty

fun <T> cached(initializer: () -> T): Cached<T> =
    SynchronizedCachedImpl(initializer)

inline operator fun <T> Cached<T>.getValue(thisRef: Any?, property: KProperty<*>): T = value

inline operator fun <T> Cached<T>.setValue(thisRef: Any?, property: KProperty<*>, newValue: T) {
    value = newValue
}
