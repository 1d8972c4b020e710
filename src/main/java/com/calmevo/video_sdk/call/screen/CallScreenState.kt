package com.calmevo.video_sdk.call.screen

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.calmevo.video_sdk.call.bottomsheet.BottomSheetValue

/**
 * The call screen's bottom sheet: where it rests and which component it shows.
 */
internal class CallScreenState(sheetValue: BottomSheetValue = BottomSheetValue.Hidden) {

    /** The components the bottom sheet shows. */
    enum class SheetComponent { CallActions }

    var sheetValue by mutableStateOf(sheetValue)

    var sheetComponent by mutableStateOf(SheetComponent.CallActions)
        private set

    /**
     * Shows the call actions in the bottom sheet, collapsed if it was hidden.
     */
    fun navigateToCallActionsComponent() {
        sheetComponent = SheetComponent.CallActions
        if (sheetValue == BottomSheetValue.Hidden) sheetValue = BottomSheetValue.Collapsed
    }
}
