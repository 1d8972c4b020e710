/*
 * Exposes the muted snackbar composable as a single lambda instance whose key matches the trace
 * key inside MutedSnackbarLambda1.
 */
package com.calmevo.video_sdk.common.snackbar

import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

object `ComposableSingletons$MutedSnackbarKt` {
    internal var lambda_1: (Composer, Int) -> Any? =
        composableLambdaInstance(-1867170092, false, MutedSnackbarLambda1)
}
