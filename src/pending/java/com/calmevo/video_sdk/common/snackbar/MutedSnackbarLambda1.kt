/*
 * Stateless composable object that renders the muted snackbar; it is wrapped by lambda_1 of the
 * MutedSnackbar singletons holder.
 */
package com.calmevo.video_sdk.common.snackbar

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal object MutedSnackbarLambda1 : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) {
        // Skip when nothing changed and the composer allows skipping
        if ((changed and 0xb) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1867170092,
                    changed,
                    -1,
                    "com.calmevo.video_sdk.common.snackbar.ComposableSingletons\$MutedSnackbarKt.lambda-1.<anonymous> (MutedSnackbar.kt:42)",
                )
            }
            // Unlike the other snackbars here, this call passes null first and a trailing 1. Under
            // Compose's calling convention, that bit marks the first parameter as defaulted, so
            // the callee's own default applies.
            MutedSnackbar(null, composer, 0, 1)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
