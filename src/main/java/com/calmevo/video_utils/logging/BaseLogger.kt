package com.calmevo.video_utils.logging

import androidx.annotation.IntDef

/**
 * A BaseLogger is the shared representation of a real logger
 */
interface BaseLogger {

    /**
     * Log a verbose message
     *
     * @param tag tag to attach
     * @param message message to log
     */
    fun verbose(tag: String, message: String)

    /**
     * Log a debug message
     *
     * @param tag tag to attach
     * @param message message to log
     */
    fun debug(tag: String, message: String)

    /**
     * Log an info message
     *
     * @param tag tag to attach
     * @param message message to log
     */
    fun info(tag: String, message: String)

    /**
     * Log a warning message
     *
     * @param tag tag to attach
     * @param message message to log
     */
    fun warn(tag: String, message: String)

    /**
     * Log an error message
     *
     * @param tag tag to attach
     * @param message message to log
     */
    fun error(tag: String, message: String)

    /**
     * The current target applied to the logger. When a target is specified, the only messages to be logged are the ones
     * that explicitly contain that target
     */
    val target: Int

    /**
     * Values rise with severity. PriorityLogger skips a message when its own priority exceeds the
     * message level, so reordering these changes what prints. LogPriority has SOURCE retention, so
     * any Int is still accepted at runtime.
     */
    companion object Priority {
        const val VERBOSE = 0
        const val DEBUG = 1
        const val INFO = 2
        const val WARN = 3
        const val ERROR = 4

        /**
         * Log level for logger
         */
        @IntDef(VERBOSE, DEBUG, INFO, WARN, ERROR)
        @MustBeDocumented
        @Retention(AnnotationRetention.SOURCE)
        annotation class LogPriority
    }
}
