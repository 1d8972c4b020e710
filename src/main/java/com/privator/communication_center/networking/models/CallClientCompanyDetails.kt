/*
 * Serializable company record bundling an alias and name with nested theme and visual-effects
 * objects.
 */
package com.privator.communication_center.networking.models

import kotlinx.serialization.Serializable

@Serializable
internal data class CallClientCompanyDetails(
    val alias: String,
    val name: String,
    val theme: CompanyTheme,
    val visualEffects: CompanyVisualEffects
)
