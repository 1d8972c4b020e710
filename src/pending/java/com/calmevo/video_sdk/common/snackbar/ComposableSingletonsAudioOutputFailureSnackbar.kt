/*
 * Holds the two audio-output failure composables as shared lambda instances, built once when the
 * object is first accessed and reused on every read.
 */
package com.calmevo.video_sdk.common.snackbar

import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

object `ComposableSingletons$AudioOutputFailureSnackbarKt` {
    internal var lambda_1: (Composer, Int) -> Any? =
        composableLambdaInstance(340318609, false, AudioOutputFailureSnackbarLambda1)

    internal var lambda_2: (Composer, Int) -> Any? =
        composableLambdaInstance(1970641896, false, AudioOutputFailureSnackbarLambda2)
}
