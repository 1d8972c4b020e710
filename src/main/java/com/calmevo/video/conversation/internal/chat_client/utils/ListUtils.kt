package com.calmevo.video.conversation.internal.chat_client.utils

/**
 * Map the elements as long as the method with condition returns true.
 *
 * @param transform the transform method
 * @param condition the condition to stop the map
 * @param fromEnd if true starts to iterate from the last element
 * @return a result list that contains the elements transformed
 */
fun <T, R> List<T>.mapWhileMatching(transform: (T) -> R, condition: (T) -> Boolean, fromEnd: Boolean = false) =
    (if (fromEnd) takeLastWhile(condition) else takeWhile(condition))
        .map(transform)
