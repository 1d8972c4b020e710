/*
 * Stateless composable object that draws the camera restriction snackbar; lambda_1 of the
 * CameraRestrictionSnackbar singletons holder wraps it, and the trace key here matches that
 * wrapper's key.
 */
package com.calmevo.video_sdk.common.snackbar

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal object CameraRestrictionSnackbarLambda1 : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) {
        // Skip when nothing changed and the composer allows skipping
        if ((changed and 0xb) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            // The trace label is recorded only while a trace is running; with tracing off the
            // snackbar still renders and no label is recorded.
            if (isTraceInProgress()) {
                traceEventStart(
                    2097969500,
                    changed,
                    -1,
                    "com.calmevo.video_sdk.common.snackbar.ComposableSingletons\$CameraRestrictionSnackbarKt.lambda-1.<anonymous> (CameraRestrictionSnackbar.kt:36)",
                )
            }
            CameraRestrictionSnackbar(composer, 0)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
