/*
 * Serializable endpoint settings defaulting to an empty url, an api-version query and a socket
 * path.
 */
package com.privator.communication_center.networking.models

import kotlinx.serialization.Serializable

@Serializable
internal data class DialingHost(
    val url: String = "",
    val query: String = "api-version=2.1.0",
    val path: String = "/sdk/socket")
