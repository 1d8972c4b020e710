package com.calmevo.video_core_av.publisher

/**
 * Enum class that defines all the possible states of a [Publisher]
 *
 */
enum class PublisherState {
    /**
     * Ordinals follow declaration order, so reordering these changes ordinal and compareTo
     * results.
     */
    UN_PUBLISHED, PUBLISHING, PUBLISHED, UN_PUBLISHING, DISPOSED, FAILED;
}
