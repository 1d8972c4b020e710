/*
 * Draws one stream as a dark gray, full-size box, with a header row across the top and the
 * caller's bottom bar pinned to the bottom center. From left to right, the header holds a back
 * button (shown only in fullscreen), the name, a pinned label, the caller's header actions and a
 * fullscreen toggle whose label flips with isFullscreen. The composable holds no state of its own.
 * Every flag comes from the caller, and both buttons only invoke their callbacks.
 */
package com.calmevo.video_sdk.call.stream.view.featured

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.calmevo.video_sdk.R
import com.calmevo.video_sdk.call.stream.model.StreamUi
import com.calmevo.video_sdk.call.stream.model.streamUiMock

/**
 * A stream shown large: the participant's name, a back action while in fullscreen and a
 * fullscreen toggle. [headerActions] and [bottomBar] are optional slots; [shouldShowOverlay]
 * hides the name and the actions.
 */
@Composable
internal fun FeaturedStream(
    stream: StreamUi,
    isFullscreen: Boolean = false,
    isPinned: Boolean = false,
    isMine: Boolean = false,
    onBackPressed: () -> Unit,
    onFullscreenClick: () -> Unit,
    headerActions: (@Composable RowScope.() -> Unit)? = null,
    bottomBar: (@Composable () -> Unit)? = null,
    shouldShowOverlay: Boolean = true
) {
    Box(modifier = Modifier.fillMaxSize().background(Color.DarkGray)) {
        // When the overlay is off, the whole header row is dropped, but the bottom bar below is
        // still drawn.
        if (shouldShowOverlay) {
            Row(modifier = Modifier.fillMaxWidth().align(Alignment.TopStart), verticalAlignment = Alignment.CenterVertically) {
                if (isFullscreen) {
                    TextButton(onClick = onBackPressed) { Text(text = stringResource(id = R.string.calmevo_back), color = Color.White) }
                }
                // weight(1f) gives the name all the width the other header items leave over, which
                // pushes the pinned label, the actions and the toggle to the right edge. My own
                // stream shows the "you" string instead of the username.
                Text(
                    text = if (isMine) stringResource(id = R.string.calmevo_stream_you) else stream.username,
                    color = Color.White,
                    modifier = Modifier.weight(1f).padding(8.dp)
                )
                if (isPinned) Text(text = stringResource(id = R.string.calmevo_stream_pinned), color = Color.White)
                headerActions?.invoke(this)
                TextButton(onClick = onFullscreenClick) {
                    Text(text = stringResource(id = if (isFullscreen) R.string.calmevo_exit_fullscreen else R.string.calmevo_fullscreen), color = Color.White)
                }
            }
        }
        // This column is outside the overlay check, so the bottom bar shows whatever
        // shouldShowOverlay is.
        Column(modifier = Modifier.align(Alignment.BottomCenter)) {
            bottomBar?.invoke()
        }
    }
}

@Preview
@Composable
internal fun FeaturedStreamPreview() {
    // Only the required arguments are passed, so the preview shows the defaults: someone else's
    // stream, not fullscreen, not pinned, with the overlay on and no extra slots.
    FeaturedStream(streamUiMock, onBackPressed = {}, onFullscreenClick = {})
}
