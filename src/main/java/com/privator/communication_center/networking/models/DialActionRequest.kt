/*
 * Serializable request holding a single required, mutable room alias string.
 */
package com.privator.communication_center.networking.models

import kotlinx.serialization.Serializable

@Serializable
internal class DialActionRequest(var roomAlias: String)
