package com.calmevo.video.company.internal

import com.privator.communication_center.call.Effect
import com.privator.communication_center.call_client.CallClientInstance
import com.calmevo.video.conference.internal.CollaborationConference
import com.calmevo.video_extension_virtual_background.CoreAVVirtualBackground
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch

/**
 * For every call, publishes the company's available and preselected effects
 * when the virtual background is available and the call's preferred type has video.
 */
internal fun CallClientInstance.observeCallEffects(conference: CollaborationConference, scope: CoroutineScope) {
    // The nested collectors run in the given scope until it is cancelled; a new call or
    // preferred type replaces the previous inner collectors.
    scope.launch {
        conference.call.collectLatest { phoneCall ->
            phoneCall.callPreferredType.collectLatest { type ->
                val isVirtualBackgroundAvailable: Boolean =
                    runCatching { CoreAVVirtualBackground.isAvailable }.getOrDefault(false)
                // An availability check that throws counts as unavailable, so no effects get
                // published.
                if (isVirtualBackgroundAvailable && type.hasVideo()) {
                    companyDetails.filterNotNull().collect { details ->
                        (details.effects.available?.map { it.toEffect() }?.takeIf { it.isNotEmpty() })?.let {
                            // Only a non-empty mapped list is published; null or empty leaves
                            // earlier values in place.
                            phoneCall.callEffects.available.value = it.toSet()
                            phoneCall.callEffects.preselected.value = details.effects.preselected.toEffect()
                        }
                    }
                }
            }
        }
    }
}

/**
 * Maps each client effect one-to-one onto the conference effect type.
 */
private fun Effect.toEffect(): com.calmevo.video.conference.Effect.Video = when (this) {
    is Effect.None -> com.calmevo.video.conference.Effect.Video.None
    is Effect.Blur -> com.calmevo.video.conference.Effect.Video.Background.Blur(id, factor)
    is Effect.Background -> com.calmevo.video.conference.Effect.Video.Background.Image(id, image)
}
