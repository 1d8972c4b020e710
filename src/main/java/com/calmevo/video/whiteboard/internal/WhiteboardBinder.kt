package com.calmevo.video.whiteboard.internal

import android.webkit.WebView
import com.privator.communication_center.call.Call
import com.calmevo.video.conference.Call as ConferenceCall
import com.calmevo.video.conference.internal.PhoneCall
import com.calmevo.video.utils.logger.logger
import com.calmevo.video.whiteboard.Whiteboard
import com.calmevo.video.whiteboard.WhiteboardController
import com.calmevo.video_networking.configuration.Configuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.dropWhile
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.takeWhile

/**
 * Binds the whiteboard to the call.
 *
 * @receiver The call to bind the whiteboard to.
 * @param phoneCall The phone call to bind the whiteboard to.
 * @param configuration The configuration to use for the whiteboard.
 * @param url The url of the whiteboard.
 * @param scope The scope to use for the whiteboard coroutine scope.
 * @param controller The controller to use for the whiteboard.
 */
internal fun Call.bind(
    phoneCall: PhoneCall,
    configuration: Configuration,
    url: String =
        "https://${configuration.environment.name}.videoplatform.example/${configuration.region.name}/mobile-whiteboard",
    scope: CoroutineScope,
    controller: WhiteboardController = WhiteboardController(
        call = this,
        configuration = configuration,
        url = url,
        userId = phoneCall.callParticipants.value.me!!.userId,
        whiteboard = phoneCall.callWhiteboard,
        scope = scope
    )
) {
    // Web content debugging is enabled only when the logger priority is 1 or lower; with no logger
    // the setting is left untouched.
    logger?.let { WebView.setWebContentsDebuggingEnabled(it.priority <= 1) }

    var loaderJob: Job? = null
    // Collection stops once the call reaches Ended, which runs the cleanup below; while not
    // Connected, or with a null view, nothing is bound.
    combine(
        phoneCall.state,
        phoneCall.callWhiteboard.view
    ) { callState, view ->
        Pair(callState, view)
    }
        .takeWhile { it.first !is ConferenceCall.State.Disconnected.Ended }
        .filter { it.first is ConferenceCall.State.Connected }
        .mapNotNull { it.second }
        .onEach { view ->
            loaderJob?.cancelAndJoin()
            // skip the leading unloaded states
            loaderJob = phoneCall.callWhiteboard.state.dropWhile { it is Whiteboard.State.Unloaded }
                .onEach {
                    // Any state other than Unloaded loads into the current view. Cancelling this
                    // job also unloads through onCompletion, so a new view unloads the old one
                    // first.
                    if (it is Whiteboard.State.Unloaded) controller.unload() else controller.load(
                        view
                    )
                }
                .onCompletion { controller.unload() }
                .launchIn(scope)
        }
        .onCompletion {
            // Cleanup order: stop the loader, unload the controller, then reset the view to null
            // once the call has ended.
            loaderJob?.cancel()
            controller.unload()
            phoneCall.callWhiteboard.view.value = null
        }.launchIn(scope)
}
