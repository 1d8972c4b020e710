/*
 * Holds wrappers for the USB connected, disconnected and not-supported snackbars; the fields are
 * mutable vars typed to return Any?, the result type of the wrapper instance.
 */
package com.calmevo.video_sdk.common.snackbar

import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

object `ComposableSingletons$UsbCameraSnackbarKt` {
    internal var lambda_1: (Composer, Int) -> Any? =
        composableLambdaInstance(1062955228, false, UsbCameraSnackbarLambda1)

    internal var lambda_2: (Composer, Int) -> Any? =
        composableLambdaInstance(463839042, false, UsbCameraSnackbarLambda2)

    internal var lambda_3: (Composer, Int) -> Any? =
        composableLambdaInstance(1469071970, false, UsbCameraSnackbarLambda3)
}
