/*
 * Renders the USB not-supported snackbar as a stateless composable object, wrapped as lambda_3 of
 * the UsbCameraSnackbar singletons holder.
 */
package com.calmevo.video_sdk.common.snackbar

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal object UsbCameraSnackbarLambda3 : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) {
        // Skip when nothing changed and the composer allows skipping
        if ((changed and 0xb) == 2 && composer.skipping) {
            // skipToGroupEnd moves the composer past this group and keeps what it emitted before,
            // which is why no snackbar call runs on this branch.
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    1469071970,
                    changed,
                    -1,
                    "com.calmevo.video_sdk.common.snackbar.ComposableSingletons\$UsbCameraSnackbarKt.lambda-3.<anonymous> (UsbCameraSnackbar.kt:69)",
                )
            }
            UsbNotSupportedSnackbar(composer, 0)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
