package com.calmevo.video_sdk.call

import android.os.Build
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.calmevo.video_sdk.call.feedback.view.FeedbackForm
import com.calmevo.video_sdk.call.feedback.view.FeedbackSent
import com.calmevo.video_sdk.call.screen.view.CallScreenContent
import com.calmevo.video_sdk.call.screen.view.LocalCallViewModel
import com.calmevo.video_sdk.call.screen.viewmodel.CallViewModel
import com.calmevo.video_sdk.collaborationConfiguration
import com.calmevo.video_sdk.theme.CalmevoTheme
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * The call screen of the host's current call. It goes picture-in-picture when the user leaves
 * it and finishes when the call ends, or, started with [FEEDBACK], once the feedback form of the
 * ended call is closed.
 */
class CallActivity : FragmentActivity() {

    private val viewModel: CallViewModel by viewModels { CallViewModel.provideFactory(collaborationConfiguration()) }

    private val withFeedback get() = intent.getBooleanExtra(FEEDBACK, false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            val uiState by viewModel.uiState.collectAsState()
            if (withFeedback && uiState.isCallEnded) CallFeedback(onVote = viewModel::rate, onDone = ::finish)
            else CompositionLocalProvider(LocalCallViewModel provides viewModel) {
                BoxWithConstraints {
                    CallScreenContent(uiState.callState, maxWidth, onBackPressed = ::finish, onStreamFullscreenClick = {})
                }
            }
        }
        viewModel.startInputs(this)
        lifecycleScope.launch {
            viewModel.uiState.first { it.isCallEnded }
            if (!withFeedback) finish()
        }
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) enterPictureInPictureMode(PipUtils.createPipBuilder().build())
    }

    companion object {
        /** Intent extra: true asks for the user's feedback when the call ends. */
        const val FEEDBACK = "feedback"
    }
}

/**
 * The feedback form of the ended call; a vote goes to [onVote] and the thanks follow. Closing
 * either calls [onDone].
 */
@Composable
private fun CallFeedback(onVote: (Float, String) -> Unit, onDone: () -> Unit) {
    var isSent by rememberSaveable { mutableStateOf(false) }
    CalmevoTheme {
        Surface(modifier = Modifier.fillMaxSize()) {
            if (isSent) FeedbackSent(onDismiss = onDone)
            else FeedbackForm(onSubmit = { rating, comment -> onVote(rating, comment); isSent = true }, onDismiss = onDone)
        }
    }
}
