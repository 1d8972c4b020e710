/*
 * Serializable cursor-move payload: pointer offsets, video size, stream id and sender alias.
 */
package com.privator.communication_center.live_pointer.model

import kotlinx.serialization.Serializable

@Serializable
internal data class CommunicationCenterPointerEvent(val relativeX: Float, val relativeY: Float, val videoWidth: Float, val videoHeight: Float, val streamId: String, val userAlias: String)
