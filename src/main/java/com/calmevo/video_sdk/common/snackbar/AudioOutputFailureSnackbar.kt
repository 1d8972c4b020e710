/*
 * Two title-only snackbars for audio output failures, each with its own string resource. Each
 * resolves its resource and passes it to UserMessageInfoSnackbar with no message line, so the text
 * depends only on the resources and the locale. The previews wrap each one in CalmevoTheme so the
 * theme colours apply.
 */
package com.calmevo.video_sdk.common.snackbar

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import com.calmevo.video_sdk.R
import com.calmevo.video_sdk.theme.CalmevoTheme

@Composable
internal fun AudioOutputGenericFailureSnackbar() {
    UserMessageInfoSnackbar(title = stringResource(id = R.string.calmevo_audio_output_generic_failure))
}

@Composable
internal fun AudioOutputInSystemCallFailureSnackbar() {
    UserMessageInfoSnackbar(title = stringResource(id = R.string.calmevo_audio_output_in_system_call_failure))
}

@Preview
@Composable
internal fun AudioOutputGenericFailureSnackbarPreview() {
    CalmevoTheme {
        AudioOutputGenericFailureSnackbar()
    }
}

@Preview
@Composable
internal fun AudioOutputInSystemCallFailureSnackbarPreview() {
    CalmevoTheme {
        AudioOutputInSystemCallFailureSnackbar()
    }
}
