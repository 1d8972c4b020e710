/*
 * A delegated property that keeps one value per owner object in a WeakIdentityHashMap keyed by
 * that owner.
 */
package com.calmevo.video_utils

import kotlin.reflect.KProperty

class FieldProperty<R : Any, T>(private val initializer: R.() -> T = { throw Throwable("Not initialized.") }) {
    private val map = WeakIdentityHashMap<R, T>()
    operator fun getValue(thisRef: R, property: KProperty<*>): T {
        // A stored null counts as missing, so the initializer runs again; the default initializer
        // throws.
        return map[thisRef] ?: setValue(thisRef, property, initializer(thisRef))
    }

    operator fun setValue(thisRef: R, property: KProperty<*>, value: T): T {
        map[thisRef] = value
        return value
    }
}
