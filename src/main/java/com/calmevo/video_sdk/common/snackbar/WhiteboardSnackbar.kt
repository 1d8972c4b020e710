/*
 * Builds the whiteboard show and hide request snackbars. Each passes a fixed whiteboard title and
 * a chosen message to UserMessageInfoSnackbar.
 */
package com.calmevo.video_sdk.common.snackbar

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.calmevo.video_sdk.R

@Composable
internal fun WhiteboardShowRequestSnackbar(userAdminDisplayName: String? = null) {
    // A non-null display name is formatted into the by-admin message string. A null name falls
    // back to the generic request message without formatting.
    UserMessageInfoSnackbar(
        title = stringResource(id = R.string.calmevo_whiteboard),
        message = userAdminDisplayName?.let { stringResource(id = R.string.calmevo_whiteboard_show_request_by_admin_user_message).format(it) }
            ?: stringResource(id = R.string.calmevo_whiteboard_show_request_user_message)
    )
}

@Composable
internal fun WhiteboardHideRequestSnackbar(userAdminDisplayName: String? = null) {
    // Uses the same null fallback as the show variant, but with the hide strings.
    UserMessageInfoSnackbar(
        title = stringResource(id = R.string.calmevo_whiteboard),
        message = userAdminDisplayName?.let { stringResource(id = R.string.calmevo_whiteboard_hide_request_by_admin_user_message).format(it) }
            ?: stringResource(id = R.string.calmevo_whiteboard_hide_request_user_message)
    )
}
