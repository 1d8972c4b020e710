/*
 * Stacks every snackbar composable in one Column and compares all semantics texts in order against
 * a single list. A snackbar given a name must put that name into its message, and the muted
 * snackbar's text changes depending on whether a name is passed. A missing, extra or reordered
 * string makes the whole assertion fail.
 */
package com.calmevo.video_sdk

import androidx.compose.foundation.layout.Column
import com.calmevo.video_sdk.common.snackbar.AudioOutputGenericFailureSnackbar
import com.calmevo.video_sdk.common.snackbar.AudioOutputInSystemCallFailureSnackbar
import com.calmevo.video_sdk.common.snackbar.CameraRestrictionSnackbar
import com.calmevo.video_sdk.common.snackbar.MutedSnackbar
import com.calmevo.video_sdk.common.snackbar.RecordingEndedSnackbar
import com.calmevo.video_sdk.common.snackbar.RecordingErrorSnackbar
import com.calmevo.video_sdk.common.snackbar.RecordingStartedSnackbar
import com.calmevo.video_sdk.common.snackbar.UsbConnectedSnackbar
import com.calmevo.video_sdk.common.snackbar.UsbDisconnectedSnackbar
import com.calmevo.video_sdk.common.snackbar.UsbNotSupportedSnackbar
import com.calmevo.video_sdk.common.snackbar.WhiteboardHideRequestSnackbar
import com.calmevo.video_sdk.common.snackbar.WhiteboardShowRequestSnackbar
import com.calmevo.video_sdk.theme.CalmevoTheme
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SnackbarsTest {

    @Test
    fun eachSnackbarShowsItsTitleAndMessage() {
        val screen = ComposeScreen {
            CalmevoTheme {
                // Column keeps its children in call order, and texts() walks the tree depth-first,
                // so the expected list follows the calls below.
                Column {
                    WhiteboardShowRequestSnackbar()
                    WhiteboardHideRequestSnackbar("Alice")
                    CameraRestrictionSnackbar()
                    RecordingStartedSnackbar()
                    RecordingEndedSnackbar()
                    RecordingErrorSnackbar()
                    MutedSnackbar()
                    // With a name the message says who muted the user, while the call without a
                    // name above reads "You were muted".
                    MutedSnackbar("Bob")
                    UsbConnectedSnackbar("Cam 1")
                    UsbDisconnectedSnackbar()
                    UsbNotSupportedSnackbar()
                    AudioOutputGenericFailureSnackbar()
                    AudioOutputInSystemCallFailureSnackbar()
                }
            }
        }
        // There are fifteen strings for thirteen snackbars: only the two whiteboard snackbars show
        // a separate "Whiteboard" title, and each of the other eleven shows one line.
        assertEquals(
            listOf(
                "Whiteboard", "The whiteboard was opened",
                "Whiteboard", "Alice closed the whiteboard",
                "The camera is not allowed in this call",
                "The call is being recorded", "The recording has ended", "The recording failed",
                "You were muted", "Bob muted you",
                "USB camera Cam 1 connected", "USB camera disconnected", "This USB camera is not supported",
                "The audio output could not be changed", "The audio output can't be changed during a phone call"
            ),
            screen.texts()
        )
    }
}
