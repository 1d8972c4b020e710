/*
 * Lists the call recording modes, serialized as none, automatic and manual rather than by their
 * constant names.
 */
package com.privator.communication_center.call

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class Recording {

    @SerialName("none")
    NONE,

    @SerialName("automatic")
    ON_CONNECT,

    @SerialName("manual")
    ON_DEMAND
}
