/*
 * Stateless composable object that shows the USB connected snackbar for the fixed text "name",
 * wrapped as lambda_1 of the UsbCameraSnackbar singletons holder.
 */
package com.calmevo.video_sdk.common.snackbar

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal object UsbCameraSnackbarLambda1 : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) {
        // Skip when nothing changed and the composer allows skipping
        if ((changed and 0xb) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    1062955228,
                    changed,
                    -1,
                    "com.calmevo.video_sdk.common.snackbar.ComposableSingletons\$UsbCameraSnackbarKt.lambda-1.<anonymous> (UsbCameraSnackbar.kt:49)",
                )
            }
            // This call sends 6 as the changed flags instead of the 0 used by the other snackbars;
            // it is the only call here that is given a string argument.
            UsbConnectedSnackbar("name", composer, 6)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
