package com.calmevo.video_utils

import java.lang.ref.ReferenceQueue
import java.lang.ref.WeakReference

/**
 * A map whose keys are compared by identity and held weakly: an entry goes away once its key is
 * garbage collected.
 */
class WeakIdentityHashMap<K : Any, V> {
    private val queue = ReferenceQueue<K>()
    private val map = HashMap<Any, V>()

    @Synchronized
    operator fun get(key: K): V? {
        expunge()
        return map[IdentityWeakReference(key, null)]
    }

    @Synchronized
    operator fun set(key: K, value: V) {
        expunge()
        map[IdentityWeakReference(key, queue)] = value
    }

    private fun expunge() {
        while (true) map.remove(queue.poll() ?: return)
    }

    private class IdentityWeakReference<K>(key: K, queue: ReferenceQueue<in K>?) : WeakReference<K>(key, queue) {
        private val hash = System.identityHashCode(key)

        override fun hashCode(): Int = hash

        override fun equals(other: Any?): Boolean =
            other === this || (other is IdentityWeakReference<*> && get() != null && other.get() === get())
    }
}
