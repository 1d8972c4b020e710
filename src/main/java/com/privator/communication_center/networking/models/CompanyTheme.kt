/*
 * Serializable theme model holding separate day and night CompanyThemeStyle values.
 */
package com.privator.communication_center.networking.models

import kotlinx.serialization.Serializable

@Serializable
internal data class CompanyTheme(val day: CompanyThemeStyle,
                        val night: CompanyThemeStyle)
