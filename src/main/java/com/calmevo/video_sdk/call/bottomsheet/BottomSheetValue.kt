package com.calmevo.video_sdk.call.bottomsheet

/**
 * Where the call screen's bottom sheet rests.
 */
enum class BottomSheetValue {
    Hidden,
    Collapsed,
    Expanded
}
