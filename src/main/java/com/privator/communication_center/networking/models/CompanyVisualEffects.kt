/*
 * Serializable model whose preselected effect and effects array both default to null, so either
 * may be absent.
 */
package com.privator.communication_center.networking.models

import kotlinx.serialization.Serializable

@Serializable
internal data class CompanyVisualEffects(
    val preselectedEffect: String? = null,
    val effects: Array<CompanyEffect>? = null
)
