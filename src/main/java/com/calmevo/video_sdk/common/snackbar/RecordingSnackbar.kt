/*
 * Three argument-free, title-only snackbars. Each resolves one string resource and passes it to
 * UserMessageInfoSnackbar without a message line, so the shown text comes from the resources and
 * the current locale alone. Each preview wraps its snackbar in CalmevoTheme, because the snackbars
 * take their colours from the surrounding MaterialTheme.
 */
package com.calmevo.video_sdk.common.snackbar

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import com.calmevo.video_sdk.R
import com.calmevo.video_sdk.theme.CalmevoTheme

@Composable
internal fun RecordingStartedSnackbar() {
    UserMessageInfoSnackbar(title = stringResource(id = R.string.calmevo_recording_started))
}

@Composable
internal fun RecordingEndedSnackbar() {
    UserMessageInfoSnackbar(title = stringResource(id = R.string.calmevo_recording_ended))
}

@Composable
internal fun RecordingErrorSnackbar() {
    UserMessageInfoSnackbar(title = stringResource(id = R.string.calmevo_recording_error))
}

@Preview
@Composable
internal fun RecordingStartedSnackbarPreview() {
    CalmevoTheme {
        RecordingStartedSnackbar()
    }
}

@Preview
@Composable
internal fun RecordingEndedSnackbarPreview() {
    CalmevoTheme {
        RecordingEndedSnackbar()
    }
}

@Preview
@Composable
internal fun RecordingErrorSnackbarPreview() {
    CalmevoTheme {
        RecordingErrorSnackbar()
    }
}
