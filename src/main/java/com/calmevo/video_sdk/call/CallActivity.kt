package com.calmevo.video_sdk.call

import android.os.Build
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.calmevo.video_sdk.call.screen.view.CallScreenContent
import com.calmevo.video_sdk.call.screen.view.LocalCallViewModel
import com.calmevo.video_sdk.call.screen.viewmodel.CallViewModel
import com.calmevo.video_sdk.collaborationConfiguration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * The call screen of the host's current call. It goes picture-in-picture when the user leaves
 * it and finishes when the call ends.
 */
class CallActivity : FragmentActivity() {

    private val viewModel: CallViewModel by viewModels { CallViewModel.provideFactory(collaborationConfiguration()) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            val uiState by viewModel.uiState.collectAsState()
            CompositionLocalProvider(LocalCallViewModel provides viewModel) {
                BoxWithConstraints {
                    CallScreenContent(uiState.callState, maxWidth, onBackPressed = ::finish, onStreamFullscreenClick = {})
                }
            }
        }
        viewModel.startInputs(this)
        lifecycleScope.launch {
            viewModel.uiState.first { it.isCallEnded }
            finish()
        }
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) enterPictureInPictureMode(PipUtils.createPipBuilder().build())
    }
}
