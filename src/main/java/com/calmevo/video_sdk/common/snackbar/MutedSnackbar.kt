package com.calmevo.video_sdk.common.snackbar

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import com.calmevo.video_sdk.R
import com.calmevo.video_sdk.theme.CalmevoTheme

/**
 * A null name gives the generic message; otherwise the name fills the admin message, as the
 * whiteboard snackbars do.
 */
@Composable
internal fun MutedSnackbar(userAdminDisplayName: String? = null) {
    UserMessageInfoSnackbar(
        title = userAdminDisplayName?.let { stringResource(id = R.string.calmevo_muted_by_admin_user_message).format(it) }
            ?: stringResource(id = R.string.calmevo_muted_user_message)
    )
}

@Preview
@Composable
internal fun MutedSnackbarPreview() {
    CalmevoTheme {
        MutedSnackbar()
    }
}
