@file:JvmName("AndroidPriorityLoggerKt")

package com.calmevo.video_utils.logging

/**
 * Creates a default AndroidPriorityLogger instance with default priority level set to BaseLogger.Priority.VERBOSE
 *
 * @param target The target of the logger
 * @param level The priority level of the logger
 */
fun androidPrioryLogger(
    @BaseLogger.Priority.LogPriority level: Int = BaseLogger.Priority.VERBOSE,
    target: Int
) : PriorityLogger = AndroidPriorityLogger(level, target)
