/*
 * Shows the terms a collaboration must have agreed before it connects, and closes once the view
 * model reports the collaboration connected or declined. onCreate reads the terms once from the
 * collaboration's current state, so if that state is not TermsAgreementRequired the list is empty
 * and only the title and buttons show. Declining declines every term, tells the view model and
 * disconnects. Agreeing only marks every term agreed and leaves closing to the state change.
 */
package com.calmevo.video_sdk.termsandconditions

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import com.calmevo.video.State
import com.calmevo.video_sdk.CollaborationHost
import com.calmevo.video_sdk.R
import com.calmevo.video_sdk.collaborationConfiguration
import com.calmevo.video_sdk.termsandconditions.viewmodel.TermsAndConditionsViewModel
import com.calmevo.video_sdk.theme.CalmevoTheme
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * The sdk's terms screen, for a collaboration waiting in TermsAgreementRequired: it shows the
 * required terms; agreeing connects, declining declines them and asks the collaboration to
 * disconnect. It closes once connected or declined.
 */
class TermsAndConditionsActivity : ComponentActivity() {

    /**
     * The factory is built on the first access of viewModel, so collaborationConfiguration() is
     * called then, and the viewModels delegate keeps the same instance across configuration
     * changes.
     */
    private val viewModel: TermsAndConditionsViewModel by viewModels {
        TermsAndConditionsViewModel.provideFactory(collaborationConfiguration())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val collaboration = (application as CollaborationHost).collaboration
        // This is a snapshot of state.value at creation, so terms that arrive after the state
        // later changes are not shown.
        val terms = (collaboration.state.value as? State.Connecting.TermsAgreementRequired)?.requiredTerms.orEmpty()
        lifecycleScope.launch {
            // first suspends until a connected or declined state appears; if the activity is
            // destroyed before then, lifecycleScope cancels the wait and finish is not called.
            viewModel.uiState.first { it.isConnected || it.isDeclined }
            finish()
        }
        setContent {
            CalmevoTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    Column(modifier = Modifier.padding(16.dp)) {
                        Text(text = stringResource(R.string.calmevo_terms_title), style = MaterialTheme.typography.h6)
                        terms.forEach {
                            Text(text = it.titleFieldText, style = MaterialTheme.typography.subtitle1, modifier = Modifier.padding(top = 16.dp))
                            Text(text = it.bodyFieldText)
                        }
                        Row(modifier = Modifier.padding(top = 16.dp)) {
                            // Every term is declined and the view model told before disconnect is
                            // called, and the view model's declined state is what closes the
                            // screen.
                            TextButton(onClick = {
                                terms.forEach { it.decline() }
                                viewModel.decline()
                                collaboration.disconnect(true)
                            }) { Text(text = stringResource(R.string.calmevo_terms_decline)) }
                            // Agreeing does not close the screen itself; it closes when the wait
                            // at onCreate sees isConnected.
                            TextButton(onClick = { terms.forEach { it.agree() } }) {
                                Text(text = stringResource(R.string.calmevo_terms_agree))
                            }
                        }
                    }
                }
            }
        }
    }
}
