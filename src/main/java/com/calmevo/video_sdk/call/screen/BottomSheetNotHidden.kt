package com.calmevo.video_sdk.call.screen

import com.calmevo.video_sdk.call.bottomsheet.BottomSheetValue

/**
 * Bottom sheet not hidden.
 */
internal val BottomSheetNotHidden = fun (it: BottomSheetValue) = it != BottomSheetValue.Hidden
