/*
 * Holds one wrapper whose lambda takes a RowScope argument before the composer, unlike the
 * two-argument wrappers in the other singleton holders.
 */
package com.calmevo.video_sdk.common.snackbar

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

object `ComposableSingletons$UserMessageSnackbarKt` {
    internal var lambda_1: (RowScope, Composer, Int) -> Any? =
        composableLambdaInstance(-792761240, false, UserMessageSnackbarLambda1)
}
