/*
 * Draws one call screen, chosen from the call state, on a full-size black box. Each state maps to
 * a screen index. Connecting reuses the previous index, so the screen already shown stays up. The
 * index then picks the ringing, dialing or in-call component.
 */
package com.calmevo.video_sdk.call.screen.view

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

import com.calmevo.video_sdk.call.dialing.DialingComponent
import com.calmevo.video_sdk.call.ringing.RingingComponent
import com.calmevo.video_sdk.call.screen.model.CallStateUi

private const val RINGING_INDEX = 0
private const val DIALING_INDEX = 1
private const val PINNED_INDEX = 2

@Composable
internal fun CallScreenContent(
    callState: CallStateUi,
    maxWidth: Dp,
    onBackPressed: () -> Unit,
    onStreamFullscreenClick: (String?) -> Unit,
    shouldShowUserMessages: Boolean = true,
    isDarkTheme: Boolean = true,
    modifier: Modifier = Modifier
) {
    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black),
        propagateMinConstraints = false
    ) {

        // Last shown screen index, kept on screen while the call is connecting
        val previousState = remember { mutableStateOf(-1) }

        // Keyed on callState, so a new derived state is built on each change. Reading it.value in
        // also computes the index at once and stores it for a later Connecting.
        val state = remember(callState) {
            derivedStateOf {
                when (callState) {
                    CallStateUi.Ringing -> RINGING_INDEX
                    CallStateUi.Dialing -> DIALING_INDEX
                    // Dialing then Connecting gives 1, which keeps the dialing screen. Connecting
                    // as the first state gives -1.
                    CallStateUi.Connecting -> previousState.value
                    else -> PINNED_INDEX
                }
            }.also { previousState.value = it.value }
        }

        val currentState = state.value
        // Index 2 and the initial -1 both reach else and show the in-call component.
        when (currentState) {
            RINGING_INDEX -> RingingComponent(
                isDarkTheme = isDarkTheme,
                onBackPressed = onBackPressed
            )
            DIALING_INDEX -> DialingComponent(onBackPressed = onBackPressed)
            else -> CallComponent(
                maxWidth = maxWidth,
                onBackPressed = onBackPressed,
                onStreamFullscreenClick = onStreamFullscreenClick,
                shouldShowUserMessages = shouldShowUserMessages
            )
        }
    }
}
