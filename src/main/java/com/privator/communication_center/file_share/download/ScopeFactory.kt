/*
 * Builds the download scope: SupervisorJob stops one failing download cancelling the rest, and
 * work runs on Dispatchers.Default.
 */
package com.privator.communication_center.file_share.download

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Default CoroutineScope factory
 */
internal object ScopeFactory : () -> CoroutineScope {
    override fun invoke(): CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
}
