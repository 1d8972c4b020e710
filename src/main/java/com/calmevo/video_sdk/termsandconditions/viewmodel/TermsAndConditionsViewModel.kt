/*
 * Tracks whether the conference and conversation have both left the connecting state and whether
 * the user declined the terms, and holds both as flags in the ui state. The init block watches the
 * two state streams and sets isConnected once they settle, and decline sets isDeclined.
 */
package com.calmevo.video_sdk.termsandconditions.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.calmevo.video.State
import com.calmevo.video_common_ui.CollaborationViewModel.Configuration
import com.calmevo.video_sdk.call.viewmodel.BaseViewModel
import com.calmevo.video_sdk.termsandconditions.model.TermsAndConditionsUiState
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.flow.update

/**
 * TermsAndConditionsViewModel
 *
 */
internal class TermsAndConditionsViewModel(configure: suspend () -> Configuration) :
    BaseViewModel<TermsAndConditionsUiState>(configure) {

    /**
     * combine emits only after both streams have given a state. For example, a connected
     * conference with a connecting chat gives false and collection goes on. The first true ends
     * takeWhile, so onCompletion runs once. onCompletion also runs if the flow is cancelled or
     * fails.
     */
    init {
        // Marks the state as connected once neither the conference nor the conversation is connecting
        combine(
            conference.flatMapLatest { it.state },
            conversation.flatMapLatest { it.state }
        ) { conferenceState, chatState ->
            conferenceState !is State.Connecting && chatState !is State.Connecting
        }
            .takeWhile { !it }
            .onCompletion {
                _uiState.update { currentUiState -> currentUiState.copy(isConnected = true) }
            }
            .launchIn(viewModelScope)
    }

    /**
     * Declines the terms and conditions
     *
     */
    fun decline() {
        // Nothing here clears this flag, and it is independent of isConnected.
        _uiState.update { currentUiState -> currentUiState.copy(isDeclined = true) }
    }

    /**
     * Both flags start false.
     */
    override fun initialState(): TermsAndConditionsUiState = TermsAndConditionsUiState()

    companion object {
        /**
         * Provides the terms and conditions view model factory
         *
         * @param configure configuration provider
         * @return ViewModelProvider.Factory
         */
        fun provideFactory(
            configure: suspend () -> Configuration,
        ): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                // modelClass is ignored, so any requested class gets this view model.
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    TermsAndConditionsViewModel(configure) as T
            }
    }
}
