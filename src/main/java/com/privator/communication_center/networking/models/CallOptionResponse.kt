/*
 * Serializable holder for call options; any field missing from decoded input keeps the default
 * shown here.
 */
package com.privator.communication_center.networking.models

import com.privator.communication_center.call.CallType
import com.privator.communication_center.call.Recording
import kotlinx.serialization.Serializable

@Serializable
internal class CallOptionResponse {

    var duration = 0
    var recording = Recording.NONE
    var creationDate: String? = null
    /**
     * Stays null when the input omits it.
     */
    var callType: CallType? = null
    var live = true

}
