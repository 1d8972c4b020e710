/*
 * Serializable model holding an effect's id and its image string.
 */
package com.privator.communication_center.networking.models

import kotlinx.serialization.Serializable

@Serializable
internal data class CompanyEffect(val id : String,
                           val image : String)
