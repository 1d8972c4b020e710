package com.privator.communication_center.networking

import com.privator.communication_center.networking.dial_channel.DialChannelCancellation
import com.privator.communication_center.networking.dial_channel.DialChannelException
import com.privator.communication_center.networking.dial_channel.DialChannelFailure
import com.privator.communication_center.networking.dial_channel.DialChannelRejection
import com.privator.communication_center.networking.dial_channel.DialChannelTermsException
import com.privator.communication_center.networking.dial_channel.DialChannelTimeout
import com.privator.communication_center.networking.dial_channel.DialChannelUnavailable
import com.privator.communication_center.networking.models.ResponseError

/**
 * @suppress
 */
internal const val connectedEvent = "switchboard:connected"

/**
 * @suppress
 */
internal const val tokenAboutToExpireEvent = "switchboard:access_token:is_about_to_expire"

/**
 * @suppress
 */
internal const val tokenUpdateEvent = "switchboard:access_token:update"

/**
 * @suppress
 */
internal const val tokenExpiredEvent = "switchboard:access_token:expired"

/**
 * @suppress
 */
internal const val forceDisconnectEvent = "user:force_disconnect"

/**
 * @suppress
 */
internal fun ResponseError.toDialError(): DialChannelException =  when (code) {
    "app_id_invalid" -> DialChannelTimeout(message)
    "access_token_invalid" -> DialChannelCancellation(message)
    "access_token_invalid_signature" -> DialChannelCancellation(message)
    "access_token_invalid_user" -> DialChannelTimeout(message)
    "access_token_expired" -> DialChannelRejection(message)
    "terms_required" -> DialChannelTermsException(message, terms!!)
    "sdk_version_invalid" -> DialChannelUnavailable(message)
    "sdk_version_unsupported" -> DialChannelFailure(message)
    "authentication_error_invalid_headers" -> DialChannelTimeout(message)
    else -> DialChannelException(message)
}
