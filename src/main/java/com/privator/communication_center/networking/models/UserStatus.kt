/*
 * Serializable model carrying a single mutable user alias.
 */
package com.privator.communication_center.networking.models

import kotlinx.serialization.Serializable

/**
 * As a data class, instances compare equal by alias.
 */
@Serializable
data class UserStatus(var userAlias: String)
