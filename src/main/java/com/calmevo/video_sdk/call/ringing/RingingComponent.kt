package com.calmevo.video_sdk.call.ringing

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.darkColors
import androidx.compose.material.lightColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.calmevo.video_sdk.R

/**
 * The incoming call screen, in dark or light colours. Back calls [onBackPressed].
 */
@Composable
internal fun RingingComponent(isDarkTheme: Boolean, onBackPressed: () -> Unit) {
    BackHandler(onBack = onBackPressed)
    MaterialTheme(colors = if (isDarkTheme) darkColors() else lightColors()) {
        Surface(modifier = Modifier.fillMaxSize()) {
            Box(contentAlignment = Alignment.Center) {
                Text(text = stringResource(id = R.string.calmevo_ringing), style = MaterialTheme.typography.h5)
            }
        }
    }
}
