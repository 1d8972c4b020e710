/*
 * Serializable model holding logo and secondaryColor strings; both lack defaults, so decoding
 * requires them.
 */
package com.privator.communication_center.networking.models

import kotlinx.serialization.Serializable

@Serializable
internal data class CompanyThemeStyle(
    val logo: String,
    val secondaryColor: String
)
