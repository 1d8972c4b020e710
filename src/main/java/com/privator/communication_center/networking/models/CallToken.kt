/*
 * Serializable token payload for a call; fields missing from the input fall back to these property
 * defaults.
 */
package com.privator.communication_center.networking.models

import kotlinx.serialization.Serializable

@Serializable
internal class CallToken {
    var roomTypeId: String? = null
    var token: String = ""
    var recording = false
    var sessionAlias: String? = null
}
