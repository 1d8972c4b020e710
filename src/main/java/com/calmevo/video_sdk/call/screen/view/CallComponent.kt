/*
 * Draws the connected-call screen from the call view model in LocalCallViewModel. It shows one
 * equal-height slot per stream, an optional panel of shared files, a row of call controls and a
 * timed snackbar for the latest user message. State is read from the view model's uiState flow,
 * and taps call its methods directly. Each stream slot binds a native video view through bindView
 * and cancels the returned job when the view is released. A shown message is reported back through
 * userMessageShown after four seconds.
 */
package com.calmevo.video_sdk.call.screen.view

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.calmevo.video.conference.VideoStreamView
import com.calmevo.video_sdk.R
import com.calmevo.video_sdk.call.fileshare.view.FileShareContent
import com.calmevo.video_sdk.call.screen.model.UserMessage
import com.calmevo.video_sdk.call.screen.viewmodel.CallViewModel
import com.calmevo.video_sdk.call.stream.model.StreamUi
import com.calmevo.video_sdk.call.stream.view.featured.FeaturedStream
import com.calmevo.video_sdk.common.snackbar.AudioOutputGenericFailureSnackbar
import com.calmevo.video_sdk.common.snackbar.AudioOutputInSystemCallFailureSnackbar
import com.calmevo.video_sdk.common.snackbar.CameraRestrictionSnackbar
import com.calmevo.video_sdk.common.snackbar.MutedSnackbar
import com.calmevo.video_sdk.common.snackbar.RecordingEndedSnackbar
import com.calmevo.video_sdk.common.snackbar.RecordingErrorSnackbar
import com.calmevo.video_sdk.common.snackbar.RecordingStartedSnackbar
import com.calmevo.video_sdk.common.snackbar.UsbConnectedSnackbar
import com.calmevo.video_sdk.common.snackbar.UsbDisconnectedSnackbar
import com.calmevo.video_sdk.common.snackbar.WhiteboardHideRequestSnackbar
import com.calmevo.video_sdk.common.snackbar.WhiteboardShowRequestSnackbar
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

/**
 * The call view model of the call screen; without one the screens show their title only.
 */
internal val LocalCallViewModel = staticCompositionLocalOf<CallViewModel?> { null }

/**
 * How long a user message stays before it is reported as shown: 4 s.
 */
private const val USER_MESSAGE_MILLIS = 4000L

/**
 * The screen of a call that is up. Back calls [onBackPressed]. The streams (each opened
 * fullscreen through [onStreamFullscreenClick]), the call actions and the user messages come
 * with the call view model.
 */
@Suppress("UNUSED_PARAMETER")
@Composable
internal fun CallComponent(
    maxWidth: Dp,
    onBackPressed: () -> Unit,
    onStreamFullscreenClick: (String?) -> Unit,
    shouldShowUserMessages: Boolean
) {
    BackHandler(onBack = onBackPressed)
    val viewModel = LocalCallViewModel.current
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // Without a view model only the title is drawn, with no streams or controls.
        if (viewModel == null) {
            Text(text = stringResource(id = R.string.calmevo_call_connected), color = Color.White, style = MaterialTheme.typography.h5)
            return@Box
        }
        val uiState by viewModel.uiState.collectAsState()
        // Held with remember, not saved, so the file panel closes again on rotation.
        val isFileShareDisplayed = remember { mutableStateOf(false) }
        Column(modifier = Modifier.fillMaxSize()) {
            Text(text = stringResource(id = R.string.calmevo_call_connected), color = Color.White, modifier = Modifier.padding(8.dp))
            uiState.streams.forEach { stream ->
                key(stream) {
                    // Every stream and the open file panel get weight 1, sharing the height
                    // equally; with two streams and the panel open, each gets a third.
                    Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                        FeaturedStream(
                            stream = stream,
                            isMine = stream.username == uiState.myUserId,
                            onBackPressed = onBackPressed,
                            onFullscreenClick = { onStreamFullscreenClick(stream.id) }
                        )
                        // Composed after FeaturedStream in the same box, so the video is drawn
                        // above it; the top padding leaves a 48 dp strip uncovered.
                        StreamVideo(viewModel, stream)
                    }
                }
            }
            if (isFileShareDisplayed.value) Surface(modifier = Modifier.weight(1f).fillMaxWidth()) {
                // The shared-files flow is collected only while the panel is shown.
                FileShareContent(files = viewModel.sharedFiles.collectAsState().value)
            }
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                TextButton(onClick = { isFileShareDisplayed.value = !isFileShareDisplayed.value }) {
                    Text(text = stringResource(id = R.string.calmevo_file_share), color = Color.White)
                }
                TextButton(onClick = viewModel::toggleMic) {
                    // The label names the action a tap would take, so an enabled mic shows the
                    // mic-off text.
                    Text(text = stringResource(id = if (uiState.isMyMicEnabled) R.string.calmevo_mic_off else R.string.calmevo_mic_on), color = Color.White)
                }
                // The camera toggle appears only in audio-video calls.
                if (uiState.isAudioVideo) TextButton(onClick = viewModel::toggleCamera) {
                    Text(text = stringResource(id = if (uiState.isMyCameraEnabled) R.string.calmevo_camera_off else R.string.calmevo_camera_on), color = Color.White)
                }
                TextButton(onClick = viewModel::end) {
                    Text(text = stringResource(id = R.string.calmevo_end_call), color = Color.Red)
                }
            }
        }
        val message = uiState.userMessage
        // When messages are not to be shown, the message is neither shown nor reported, so it
        // stays pending.
        if (shouldShowUserMessages && message != null) {
            Box(modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 56.dp)) { UserMessageSnackbar(message) }
            // Keyed by the message, so a new message restarts the 4 s timer; if the screen leaves
            // composition first, the effect is cancelled and nothing is reported.
            LaunchedEffect(message) {
                delay(USER_MESSAGE_MILLIS)
                viewModel.userMessageShown()
            }
        }
    }
}

/**
 * The stream's video, below its name and actions.
 */
@Composable
private fun StreamVideo(viewModel: CallViewModel, stream: StreamUi) {
    // The factory runs once per view and keeps bindView's result in the view's tag; onRelease
    // cancels that result when it is a Job.
    AndroidView(
        factory = { context -> VideoStreamView(context).also { it.tag = viewModel.bindView(stream, it) } },
        modifier = Modifier.fillMaxSize().padding(top = 48.dp),
        onRelease = { (it.tag as? Job)?.cancel() }
    )
}

/**
 * Maps each user message to its snackbar; an audio output failure picks the in-system-call variant
 * when the error says so, and the generic one otherwise.
 */
@Composable
private fun UserMessageSnackbar(message: UserMessage) = when (message) {
    is UserMessage.WhiteboardShowRequest -> WhiteboardShowRequestSnackbar(message.adminUserId)
    is UserMessage.WhiteboardHideRequest -> WhiteboardHideRequestSnackbar(message.adminUserId)
    is UserMessage.Muted -> MutedSnackbar(message.adminUserId)
    UserMessage.RecordingStarted -> RecordingStartedSnackbar()
    UserMessage.RecordingEnded -> RecordingEndedSnackbar()
    UserMessage.RecordingError -> RecordingErrorSnackbar()
    is UserMessage.UsbConnected -> UsbConnectedSnackbar(message.name)
    UserMessage.UsbDisconnected -> UsbDisconnectedSnackbar()
    UserMessage.CameraRestriction -> CameraRestrictionSnackbar()
    is UserMessage.AudioOutputFailure ->
        if (message.error.isInSystemCall) AudioOutputInSystemCallFailureSnackbar() else AudioOutputGenericFailureSnackbar()
}
