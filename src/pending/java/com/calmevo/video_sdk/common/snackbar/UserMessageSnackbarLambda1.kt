/*
 * Composable object taking a RowScope, a composer and changed flags, whose body only brackets
 * itself with trace events; lambda_1 of the UserMessageSnackbar singletons holder wraps it under
 * the same key.
 */
package com.calmevo.video_sdk.common.snackbar

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

// Swipe-to-dismiss slot that renders nothing; only the composition trace is recorded
internal object UserMessageSnackbarLambda1 : (RowScope, Composer, Int) -> Unit {
    override fun invoke(rowScope: RowScope, composer: Composer, changed: Int) {
        // Skip when nothing changed and the composer allows skipping
        if ((changed and 0x51) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -792761240,
                    changed,
                    -1,
                    "com.calmevo.video_sdk.common.snackbar.ComposableSingletons\$UserMessageSnackbarKt.lambda-1.<anonymous> (UserMessageSnackbar.kt:51)",
                )
            }
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
