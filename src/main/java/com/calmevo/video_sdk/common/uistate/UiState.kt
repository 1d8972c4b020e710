package com.calmevo.video_sdk.common.uistate

/**
 * Marks a screen's ui state, held by a BaseViewModel.
 */
interface UiState
