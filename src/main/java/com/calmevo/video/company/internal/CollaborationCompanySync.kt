/*
 * Copies each non-null company details value from the call client into the company's id, name and
 * theme flows, running in the given scope until that scope is cancelled.
 */
package com.calmevo.video.company.internal

import com.privator.communication_center.call_client.CallClientInstance
import com.calmevo.video.company.CollaborationCompany
import com.calmevo.video.company.CollaborationTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * Mirrors the client's company details into the company's id, name and theme.
 */
internal fun CollaborationCompany.syncCompany(callClient: CallClientInstance, scope: CoroutineScope) {
    // Null details are skipped, so the company's flows keep their last replayed values.
    callClient.companyDetails.filterNotNull().onEach {
        this.id.emit(it.alias)
        this.name.emit(it.name)
        // The new theme carries only the day and night logos.
        this.theme.emit(
            CollaborationTheme(
                CollaborationTheme.CollaborationStyle(it.theme.day.logo),
                CollaborationTheme.CollaborationStyle(it.theme.night.logo)
            )
        )
    }.launchIn(scope)
}
