package com.calmevo.video_utils.logging

import android.util.Log

/**
 * Log messages using the Android logger
 *
 * @property target The target of the logger
 * @param level The priority level of the logger
 */
internal class AndroidPriorityLogger(level: Int = BaseLogger.Priority.VERBOSE, override val target: Int) : PriorityLogger(level) {

    /**
     * Direct calls to these overloads reach android.util.Log unfiltered, because the priority and
     * target checks live in the PriorityLogger overloads that take targets.
     */
    override fun verbose(tag: String, message: String) { Log.v(tag, message) }

    override fun debug(tag: String, message: String) { Log.d(tag, message) }

    override fun info(tag: String, message: String) { Log.i(tag, message) }

    override fun warn(tag: String, message: String) { Log.w(tag, message) }

    override fun error(tag: String, message: String) { Log.e(tag, message) }
}
