/*
 * Categories into which one parsed stats snapshot is split as text.
 */
package com.calmevo.video_core_av.utils.logging

enum class InternalStatsTypes {
    ENCODER,
    SENDER,
    RECEIVER,
    CONNECTION,
    BANDWIDTH
}
