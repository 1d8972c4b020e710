/*
 * Drives CallScreenContent through a series of call states by changing one Compose state and
 * records the texts shown after each change. The expected list shows that Connecting keeps
 * whatever the state before it showed: after Ringing it still reads as incoming, and after Dialing
 * it still reads as calling.
 */
package com.calmevo.video_sdk

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.unit.dp
import com.calmevo.video_sdk.call.screen.model.CallStateUi
import com.calmevo.video_sdk.call.screen.view.CallScreenContent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CallScreenContentTest {

    @Test
    fun showsTheScreenOfEachCallStateAndKeepsItWhileConnecting() {
        val state = mutableStateOf<CallStateUi>(CallStateUi.Ringing)
        val screen = ComposeScreen { CallScreenContent(state.value, 400.dp, onBackPressed = {}, onStreamFullscreenClick = {}) }
        val shown = mutableListOf(screen.texts())
        for (next in listOf(CallStateUi.Connecting, CallStateUi.Dialing, CallStateUi.Connecting, CallStateUi.Connected)) {
            state.value = next
            // Idling is needed so that recomposition for the new state runs before the texts are
            // read.
            screen.idle()
            shown += screen.texts()
        }
        // Each state shows a single text, so map(::listOf) wraps each expected string into its own
        // list.
        assertEquals(
            listOf("Incoming call", "Incoming call", "Calling…", "Calling…", "Call in progress").map(::listOf),
            shown
        )
    }
}
