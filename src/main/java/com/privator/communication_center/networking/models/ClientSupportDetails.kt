/*
 * Serializable model of two nullable date strings, one for deprecation and one for end of support.
 */
package com.privator.communication_center.networking.models

import kotlinx.serialization.Serializable

@Serializable
internal data class ClientSupportDetails(var deprecationDate: String?, var endOfSupportDate: String?)
