/*
 * Shows the incoming-call screen with a title and, when a call view model is provided, decline and
 * answer buttons. It chooses its own dark or light Material colours, apart from the app theme.
 */
package com.calmevo.video_sdk.call.ringing

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.darkColors
import androidx.compose.material.lightColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.calmevo.video_sdk.R
import com.calmevo.video_sdk.call.screen.view.LocalCallViewModel

/**
 * The incoming call screen, in dark or light colours, answered or declined through the call view
 * model. Back calls [onBackPressed].
 */
@Composable
internal fun RingingComponent(isDarkTheme: Boolean, onBackPressed: () -> Unit) {
    // While this is composed, back goes to onBackPressed instead of the activity's default
    // handling.
    BackHandler(onBack = onBackPressed)
    // Default dark or light colour sets, picked only by isDarkTheme.
    MaterialTheme(colors = if (isDarkTheme) darkColors() else lightColors()) {
        Surface(modifier = Modifier.fillMaxSize()) {
            Box(contentAlignment = Alignment.Center) {
                Text(text = stringResource(id = R.string.calmevo_ringing), style = MaterialTheme.typography.h5)
                // Without a view model, as in a preview, only the title shows.
                LocalCallViewModel.current?.let { viewModel ->
                    Row(modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                        // Declining ends the call through the same end method as the call screen's
                        // end button.
                        TextButton(onClick = viewModel::end) { Text(text = stringResource(id = R.string.calmevo_decline)) }
                        TextButton(onClick = viewModel::answer) { Text(text = stringResource(id = R.string.calmevo_answer)) }
                    }
                }
            }
        }
    }
}
