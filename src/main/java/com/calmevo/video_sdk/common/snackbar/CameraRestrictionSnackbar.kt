/*
 * Shows an info snackbar saying the user has no video permission, and a preview that renders it
 * inside the theme.
 */
package com.calmevo.video_sdk.common.snackbar

import android.annotation.SuppressLint
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import com.calmevo.video_sdk.R
import com.calmevo.video_sdk.theme.CalmevoTheme

@SuppressLint("LocalContextResourcesRead")
@Composable
internal fun CameraRestrictionSnackbar() {
    val localContext = LocalContext.current
    // The message text is read straight from the current context's resources on each composition,
    // which the lint suppression above allows.
    val title = localContext.resources.getString(R.string.calmevo_user_has_no_video_permissions)
    UserMessageInfoSnackbar(title = title)
}

@SuppressLint("LocalContextResourcesRead")
@Composable
internal fun CameraRestrictionSnackbarPreview() {
    CalmevoTheme {
        CameraRestrictionSnackbar()
    }
}
