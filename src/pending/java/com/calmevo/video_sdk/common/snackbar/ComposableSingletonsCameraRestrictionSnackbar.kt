/*
 * Keeps one shared wrapper around the camera restriction composable, created on first access with
 * the tracked flag set to false.
 */
package com.calmevo.video_sdk.common.snackbar

import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

object `ComposableSingletons$CameraRestrictionSnackbarKt` {
    internal var lambda_1: (Composer, Int) -> Any? =
        composableLambdaInstance(2097969500, false, CameraRestrictionSnackbarLambda1)
}
