package com.privator.communication_center.networking.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The token is read and written as "jwt"; missing url, query and path decode as empty strings.
 */
@Serializable
internal class CallHost {

    /**
     * api jwt token.
     */
    @SerialName(value = "jwt")
    var token: String? = null

    /**
     * the host url.
     */
    var url: String = ""

    /**
     * Api additional query string.
     */
    var query: String = ""

    /**
     * API path.
     */
    var path: String = ""
}
