/*
 * Checks that a JDK dynamic proxy backed by BaseObserverCollection works as both a collection of
 * Listener observers and a Listener. Calls to add and remove change the collection. The test
 * expects an onEvent call on the proxy to reach each observer still in the collection, run on the
 * executor it was given, and never to reach one that was removed.
 */
package com.calmevo.video_utils.observer

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.lang.reflect.Proxy
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class BaseObserverCollectionTest {

    interface Listener {
        fun onEvent(value: String)
    }

    /**
     * Combining the collection interface with Listener lets one proxy take both the add/remove
     * calls and the onEvent calls.
     */
    interface Listeners : ObserverCollection<Listener>, Listener

    private class Recorder : Listener {
        val calls = mutableListOf<Pair<String, String>>()
        override fun onEvent(value: String) {
            calls += value to Thread.currentThread().name
        }
    }

    @Test
    fun callsReachEveryAddedObserverOnTheExecutorAndNotARemovedOne() {
        // The single thread gets a fixed name, so each Recorder entry shows which thread delivered
        // the call.
        val executor = Executors.newSingleThreadExecutor { Thread(it, "observer-executor") }
        val listeners = Proxy.newProxyInstance(
            Listeners::class.java.classLoader,
            arrayOf(Listeners::class.java),
            BaseObserverCollection<Listener>(executor)
        ) as Listeners
        val first = Recorder()
        val second = Recorder()
        val removed = Recorder()
        listeners.add(first)
        listeners.add(removed)
        listeners.add(second)
        listeners.remove(removed)

        listeners.onEvent("joined")
        // Shutting down and then awaiting termination lets every queued delivery run before the
        // calls are checked.
        executor.shutdown()
        assertTrue(executor.awaitTermination(5, TimeUnit.SECONDS))

        assertEquals(listOf("joined" to "observer-executor"), first.calls)
        assertEquals(listOf("joined" to "observer-executor"), second.calls)
        assertEquals(emptyList<Pair<String, String>>(), removed.calls)
    }
}
