/*
 * Serializable list of active calls; it is empty when the field is absent.
 */
package com.privator.communication_center.networking.models

import kotlinx.serialization.Serializable

@Serializable
internal data class ActiveCallsListResponse(val activeCalls: List<DialCallResponse> = emptyList())
