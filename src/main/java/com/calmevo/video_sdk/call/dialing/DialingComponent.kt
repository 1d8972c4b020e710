/*
 * Shows the outgoing-call placeholder, a title centred on the full screen, while the call dials.
 */
package com.calmevo.video_sdk.call.dialing

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.calmevo.video_sdk.R

/**
 * The outgoing call screen while the callees are dialed. Back calls [onBackPressed].
 */
@Composable
internal fun DialingComponent(onBackPressed: () -> Unit) {
    // While this is composed, back goes to onBackPressed instead of the activity's default
    // handling.
    BackHandler(onBack = onBackPressed)
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // White text, drawn over whatever background the caller provides.
        Text(text = stringResource(id = R.string.calmevo_dialing), color = Color.White, style = MaterialTheme.typography.h5)
    }
}
