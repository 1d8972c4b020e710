/*
 * Serializable publishing request whose streamId and peerId each fall back to the other when set
 * to null.
 */
package com.calmevo.video_core_av.networking.internal.models

import kotlinx.serialization.Serializable

@Serializable
internal open class PublishingRequest(open val peerSocket: String? = null) {

    // streamId falls back to peerId when unset
    open var streamId: String? = null
        get() = field ?: peerId
        set(value) {
            field = value ?: peerId
        }

    open var peerId: String? = null
        set(value) {
            // A null here copies the streamId getter, which can return this same peerId, so peerId
            // stays unchanged.
            field = value ?: streamId
        }
}
