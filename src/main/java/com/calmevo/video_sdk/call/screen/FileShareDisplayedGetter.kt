package com.calmevo.video_sdk.call.screen

import androidx.compose.runtime.MutableState

/**
 * File share displayed getter.
 */
@Suppress("FunctionName")
internal fun FileShareDisplayedGetter(
    isFileShareDisplayed: MutableState<Boolean>
) = { isFileShareDisplayed.value }
