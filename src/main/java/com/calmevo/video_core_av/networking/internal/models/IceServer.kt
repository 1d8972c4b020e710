/*
 * One ICE server entry; url, username and credential all default to null.
 */
package com.calmevo.video_core_av.networking.internal.models

import kotlinx.serialization.Serializable

@Serializable
data class IceServer(
    var url: String? = null,
    var username: String? = null,
    var credential: String? = null
)
