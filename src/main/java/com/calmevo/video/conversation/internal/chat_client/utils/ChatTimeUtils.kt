/*
 * Formats and parses the chat server's timestamps with one fixed UTC pattern. Every formatting or
 * parsing path goes through formatter(), which builds a new SimpleDateFormat on each call. Most
 * other helpers only forward to these or convert with Date.time and Date(millis).
 */
package com.calmevo.video.conversation.internal.chat_client.utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * The chat server's times: ISO-8601 UTC strings with milliseconds, as epoch millis and Dates.
 */
internal object ChatTimeUtils {

    private const val ISO_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"

    /**
     * A SimpleDateFormat instance is not thread-safe, so none is shared. The UTC zone makes the
     * literal Z in the pattern hold.
     */
    private fun formatter() = SimpleDateFormat(ISO_PATTERN, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }

    fun parse(iso: String): Date = IsoDateParser.parse(iso)

    fun format(millis: Long): String = formatter().format(Date(millis))

    fun toISOString(date: Date = Date()): String = formatter().format(date)

    fun currentTimestamp(): String = toISOString()

    fun parseDate(iso: String): Date = parse(iso)

    fun parseTimestamp(iso: String): Long = parse(iso).time

    fun toTimestamp(date: Date): Long = date.time

    fun toTimestamp(iso: String): Long = parseTimestamp(iso)

    fun dateToTimestamp(date: Date): Long = date.time

    fun toMillis(iso: String): Long = parseTimestamp(iso)

    fun toEpochMillis(date: Date): Long = date.time

    fun fromEpochMillis(millis: Long): Date = Date(millis)

    fun toDate(date: Date): Date = date

    object IsoDateParser {

        /**
         * Text that does not match the pattern, such as a time without milliseconds, throws
         * ParseException.
         */
        fun parse(iso: String): Date = formatter().parse(iso)!!

        fun parseTimestamp(iso: String): Long = parse(iso).time

        fun toTimestamp(iso: String): Long = parseTimestamp(iso)
    }
}
