package com.calmevo.video_sdk.call.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.calmevo.video.conference.Conference
import com.calmevo.video.conversation.Conversation
import com.calmevo.video_common_ui.CollaborationViewModel
import com.calmevo.video_sdk.common.uistate.UiState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.shareIn

/**
 * View model of an sdk screen: configured once with the collaboration's conference and
 * conversation, it holds the screen's ui state.
 *
 * @param configure configuration provider
 */
abstract class BaseViewModel<T : UiState>(configure: suspend () -> CollaborationViewModel.Configuration) :
    ViewModel() {

    private val configuration = flow { emit(configure()) }.shareIn(viewModelScope, SharingStarted.Lazily, 1)

    /**
     * The configured conference
     */
    protected val conference: Flow<Conference> = configuration.map { it.conference }

    /**
     * The configured conversation
     */
    protected val conversation: Flow<Conversation> = configuration.map { it.conversation }

    protected val _uiState: MutableStateFlow<T> = MutableStateFlow(initialState())

    /**
     * The screen's ui state
     */
    val uiState: StateFlow<T> = _uiState.asStateFlow()

    /**
     * The ui state the screen starts with
     */
    abstract fun initialState(): T
}
