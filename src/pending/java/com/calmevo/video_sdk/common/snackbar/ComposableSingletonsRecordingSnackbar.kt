/*
 * Groups three shared composable wrappers for the recording started, ended and error snackbars,
 * each keyed with the number its wrapped object passes to traceEventStart.
 */
package com.calmevo.video_sdk.common.snackbar

import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

object `ComposableSingletons$RecordingSnackbarKt` {
    internal var lambda_1: (Composer, Int) -> Any? =
        composableLambdaInstance(-446002519, false, RecordingSnackbarLambda1)

    internal var lambda_2: (Composer, Int) -> Any? =
        composableLambdaInstance(2046584541, false, RecordingSnackbarLambda2)

    internal var lambda_3: (Composer, Int) -> Any? =
        composableLambdaInstance(2007454530, false, RecordingSnackbarLambda3)
}
