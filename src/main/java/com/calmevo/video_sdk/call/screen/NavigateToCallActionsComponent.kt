package com.calmevo.video_sdk.call.screen

/**
 * Navigate to call actions component.
 */
@Suppress("FunctionName")
internal fun NavigateToCallActionsComponent(callScreenState: CallScreenState) = {
    callScreenState.navigateToCallActionsComponent()
}
