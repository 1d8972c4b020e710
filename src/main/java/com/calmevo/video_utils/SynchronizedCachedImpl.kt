package com.calmevo.video_utils

/**
 * A [Cached] whose value is made by [initializer] on first read, under a lock, unless a value was
 * set before. Setting null drops the value: the next read makes a fresh one.
 */
internal class SynchronizedCachedImpl<T>(private val initializer: () -> T) : Cached<T> {
    private var cachedValue: Any? = Uncached

    @Suppress("UNCHECKED_CAST")
    override var value: T
        get() = synchronized(this) {
            if (cachedValue === Uncached) cachedValue = initializer()
            cachedValue as T
        }
        set(newValue) = synchronized(this) { cachedValue = newValue ?: Uncached }

    override val isCached: Boolean
        get() = synchronized(this) { cachedValue !== Uncached }

    private object Uncached
}
