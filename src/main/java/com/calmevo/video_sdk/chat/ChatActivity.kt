/*
 * Hosts the chat screen. It reads the other user's id from the launching intent, builds
 * ChatViewModel from the collaboration configuration and that id, and renders the view model's ui
 * state in ConversationComponent, using the id as the title and forwarding send and typing to the
 * view model.
 */
package com.calmevo.video_sdk.chat

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.Surface
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import com.calmevo.video_sdk.chat.conversation.ConversationComponent
import com.calmevo.video_sdk.chat.viewmodel.ChatViewModel
import com.calmevo.video_sdk.collaborationConfiguration
import com.calmevo.video_sdk.theme.CalmevoTheme

/**
 * The sdk's chat screen: the conversation with the user given as [USER_ID], through the host
 * application's collaboration (see CollaborationHost).
 */
class ChatActivity : ComponentActivity() {

    /**
     * The getter reads the extra on every access and throws if the intent has no USER_ID, so the
     * activity must be started with it.
     */
    private val userId get() = intent.getStringExtra(USER_ID)!!

    /**
     * viewModels creates the view model lazily on first access, here when composition reads
     * uiState, and keeps it across configuration changes.
     */
    private val viewModel: ChatViewModel by viewModels { ChatViewModel.provideFactory(collaborationConfiguration(), userId) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            CalmevoTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    val uiState by viewModel.uiState.collectAsState()
                    ConversationComponent(uiState, title = userId, onMessageSend = viewModel::send, onTyping = viewModel::typing)
                }
            }
        }
    }

    companion object {
        /** Intent extra: the id of the user to chat with. */
        const val USER_ID = "user_id"
    }
}
