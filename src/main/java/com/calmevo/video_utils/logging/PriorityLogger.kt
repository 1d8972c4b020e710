package com.calmevo.video_utils.logging

import android.os.Build
import java.util.regex.Matcher
import java.util.regex.Pattern

/**
 * A general-purpose Logger with the minimal utilities to eventually log into the different channels available (Android, Server, ...).
 * A PriorityLogger have a priority level and a target. When no priority level is specified, the logger is set with default VERBOSE.
 * Depending on the priority those messages are filtered and not printed:
 * If priority level is set to VERBOSE, all messages are printed
 * If priority level is set to DEBUG, all messages with priority VERBOSE are not printed
 * If priority level is set to INFO, all messages with priority VERBOSE or DEBUG are not printed
 * If priority level is set to WARN, all messages with priority VERBOSE, DEBUG or INFO are not printed
 * If priority level is set to ERROR, only messages with priority ERROR are printed
 *
 * @property priority The priority of the logger
 */
abstract class PriorityLogger(
    @BaseLogger.Priority.LogPriority
    val priority: Int = BaseLogger.Priority.VERBOSE
) : BaseLogger {

    /**
     * A target of 0 shares no bit with any mask, so every targeted call returns early unless a
     * subclass overrides this.
     */
    override val target: Int = BaseLogger.Priority.VERBOSE

    companion object {
        private const val MAX_TAG_LENGTH: Int = 23

        private const val MAX_LOG_LENGTH: Int = 4000

        /**
         * Frames 0 and 1 are getTag and the logging call that evaluates the default tag, so frame
         * 2 is the caller.
         */
        private const val CALL_STACK_INDEX: Int = 2

        private val ANONYMOUS_CLASS = Pattern.compile("(\\$\\d+)+$")
    }

    private fun createStackElementTag(element: StackTraceElement): String {
        var tag: String = element.className
        val m: Matcher = ANONYMOUS_CLASS.matcher(tag)
        // Trailing anonymous-class suffixes are stripped, so "a.b.Foo$1$2" becomes "a.b.Foo", and
        // then "Foo" after the package cut.
        if (m.find()) tag = m.replaceAll("")
        tag = tag.substring(tag.lastIndexOf('.') + 1)
        // The 23-character cut happens only below Android N.
        if (tag.length > MAX_TAG_LENGTH && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) tag = tag.substring(0, MAX_TAG_LENGTH)
        return tag
    }

    private fun getTag(): String {
        val stackTrace = Throwable().stackTrace
        if (stackTrace.size <= CALL_STACK_INDEX) return "com.calmevo.video_utils"
        val element = stackTrace[CALL_STACK_INDEX]
        return createStackElementTag(element)
    }

    private fun log(tag: String, message: String, callback: (String, String) -> Unit) {
        // A message of exactly 4000 characters takes the split path but still yields one chunk.
        if (message.length < MAX_LOG_LENGTH) {
            callback.invoke(tag, message)
            return
        }
        // The message is split at newlines, and each line is cut into pieces of at most 4000
        // characters. A 9000-character line prints as 4000, 4000 and 1000, and the newlines
        // themselves are skipped.
        var i = 0
        val length = message.length
        while (i < length) {
            var newline = message.indexOf('\n', i)
            newline = if (newline != -1) newline else length
            do {
                val end = Math.min(newline, i + MAX_LOG_LENGTH)
                val part = message.substring(i, end)
                callback.invoke(tag, part)
                i = end
            } while (i < newline)
            i++
        }
    }

    /**
     * Log a verbose message
     *
     * @param targets bit mask, used to filter targets
     * @param tag tag to attach
     * @param message message to log
     */
    fun verbose(targets: Int, tag: String = getTag(), message: String) {
        // Here `and` binds tighter than ==. With target 0b0101, a targets value of 0b0100 passes
        // but 0b0010 returns early.
        if (priority > BaseLogger.Priority.VERBOSE || targets and target == 0) return
        log(tag, message) { t: String, m: String -> verbose(t, m) }
    }

    /**
     * Log a debug message
     *
     * @param targets bit mask, used to filter targets
     * @param tag tag to attach
     * @param message message to log
     */
    fun debug(targets: Int, tag: String = getTag(), message: String) {
        if (priority > BaseLogger.Priority.DEBUG || targets and target == 0) return
        log(tag, message) { t: String, m: String -> debug(t, m) }
    }

    /**
     * Log an info message
     *
     * @param targets bit mask, used to filter targets
     * @param tag tag to attach
     * @param message message to log
     */
    fun info(targets: Int, tag: String = getTag(), message: String) {
        if (priority > BaseLogger.Priority.INFO || targets and target == 0) return
        log(tag, message) { t: String, m: String -> info(t, m) }
    }

    /**
     * Log a warning message
     *
     * @param targets bit mask, used to filter targets
     * @param tag tag to attach
     * @param message message to log
     */
    fun warn(targets: Int, tag: String = getTag(), message: String) {
        if (priority > BaseLogger.Priority.WARN || targets and target == 0) return
        log(tag, message) { t: String, m: String -> warn(t, m) }
    }

    /**
     * Log an error message
     *
     * @param targets bit mask, used to filter targets
     * @param tag tag to attach
     * @param message message to log

     */
    fun error(targets: Int, tag: String = getTag(), message: String) {
        if (priority > BaseLogger.Priority.ERROR || targets and target == 0) return
        log(tag, message) { t: String, m: String -> error(t, m) }
    }
}
