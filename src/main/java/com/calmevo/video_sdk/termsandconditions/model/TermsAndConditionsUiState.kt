package com.calmevo.video_sdk.termsandconditions.model

import com.calmevo.video_sdk.common.uistate.UiState

/**
 * Terms and conditions ui state
 *
 * @property isConnected Boolean
 * @property isDeclined Boolean
 */
data class TermsAndConditionsUiState(
    val isConnected: Boolean = false,
    val isDeclined: Boolean = false
) : UiState
