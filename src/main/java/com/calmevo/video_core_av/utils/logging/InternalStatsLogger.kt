/*
 * Periodically polls registered stats sources and passes the parsed results to observers. Callers
 * register commands; each command takes a callback and is expected to deliver a WebRTC stats array
 * to it. start builds a parser and schedules a tick that invokes every command. Each array a
 * command delivers is parsed into per-category text and handed, with that command's id, to every
 * registered observer. All state lives in the companion object, so it is shared across the whole
 * process.
 */
package com.calmevo.video_core_av.utils.logging

import android.content.Context
import com.calmevo.video_core_av.utils.extensions.newCompletionService
import com.calmevo.video_core_av.utils.logging.internal.InternalStatsLoggerParser
import com.calmevo.video_utils.observer.BaseObserverCollection
import com.calmevo.video_utils.observer.ObserverCollection
import java.lang.reflect.Proxy
import java.util.HashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import org.webrtc.StatsReport

interface InternalStatsLogger {

    /**
     * Receives the formatted text for one command id, keyed by category;
     * InternalStatsLoggerParser.log builds the content.
     */
    fun onStats(key: String, stats: HashMap<InternalStatsTypes, String>)

    companion object {

        // A single worker thread runs every tick.
        private val scheduler = Executors.newScheduledThreadPool(1)

        private val commands = ConcurrentHashMap<String, (((Array<StatsReport>) -> Unit) -> Unit)?>()

        // Observer collection backed by a dynamic proxy that dispatches on a completion service
        @Suppress("UNCHECKED_CAST")
        private val observers = Proxy.newProxyInstance(
            ObserverCollection::class.java.classLoader,
            arrayOf(ObserverCollection::class.java),
            BaseObserverCollection<InternalStatsLogger>(newCompletionService())
        ) as ObserverCollection<InternalStatsLogger>

        private var scheduledTask: ScheduledFuture<*>? = null

        private var isLogging = false

        private var logger: InternalStatsLoggerParser? = null

        // Read only when start schedules the task, so a change made while running takes effect
        // only after stop and a new start.
        var PERIOD_MS = 1000L

        private fun removeAllObservers() {
            observers.clear()
        }

        internal fun addCommand(id: String, command: ((Array<StatsReport>) -> Unit) -> Unit) {
            commands[id] = command
        }

        fun addStatsObserver(logger: InternalStatsLogger) {
            observers.add(logger)
        }

        internal fun destroy() {
            stop()
            commands.clear()
            removeAllObservers()
        }

        internal fun removeCommand(id: String) {
            commands.remove(id)
        }

        fun removeStatsObserver(logger: InternalStatsLogger) {
            observers.remove(logger)
        }

        fun start(context: Context) {
            // Prevents a second periodic task from being scheduled; stop clears the flag.
            if (isLogging) return
            isLogging = true

            this.logger = InternalStatsLoggerParser(context)
            scheduledTask = scheduler.scheduleAtFixedRate({
                this.logger?.let {
                    commands.onEach { map ->
                        map.value?.invoke { stats ->
                            this.logger?.let {
                                observers.forEach {
                                    // log is called once per observer, each time with the same
                                    // array.
                                    it.onStats(map.key, logger!!.log(stats))
                                }
                            }
                        }
                    }
                }
            }, 0, PERIOD_MS, TimeUnit.MILLISECONDS)
        }

        fun stop() {
            isLogging = false
            // Interrupts a tick that is running; registered commands and observers are kept, and
            // the next start creates a new parser.
            scheduledTask?.cancel(true)
        }
    }

}
