/*
 * Title-only snackbars for a USB camera being connected, disconnected or not supported, all shown
 * through UserMessageInfoSnackbar. Only the connected one takes an argument: the device name that
 * it formats into its text.
 */
package com.calmevo.video_sdk.common.snackbar

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import com.calmevo.video_sdk.R
import com.calmevo.video_sdk.theme.CalmevoTheme

@Composable
internal fun UsbConnectedSnackbar(name: String) {
    // The resource is used as a String.format pattern filled with name, so it needs exactly one
    // placeholder for it. The preview passes the literal "name".
    UserMessageInfoSnackbar(title = stringResource(id = R.string.calmevo_usb_camera_connected).format(name))
}

@Composable
internal fun UsbDisconnectedSnackbar() {
    UserMessageInfoSnackbar(title = stringResource(id = R.string.calmevo_usb_camera_disconnected))
}

@Composable
internal fun UsbNotSupportedSnackbar() {
    UserMessageInfoSnackbar(title = stringResource(id = R.string.calmevo_usb_camera_not_supported))
}

@Preview
@Composable
internal fun UsbConnectedSnackbarPreview() {
    CalmevoTheme {
        UsbConnectedSnackbar("name")
    }
}

@Preview
@Composable
internal fun UsbDisconnectedSnackbarPreview() {
    CalmevoTheme {
        UsbDisconnectedSnackbar()
    }
}

@Preview
@Composable
internal fun UsbNotSupportedSnackbarPreview() {
    CalmevoTheme {
        UsbNotSupportedSnackbar()
    }
}
