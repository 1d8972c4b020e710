/*
 * Serializable user wrapper whose alias sits nested inside a required userInfo object.
 */
package com.privator.communication_center.networking.models

import kotlinx.serialization.Serializable

@Serializable
internal class CallUser(var userInfo: UserInfo) {

    @Serializable
    internal data class UserInfo(var alias: String)
}
