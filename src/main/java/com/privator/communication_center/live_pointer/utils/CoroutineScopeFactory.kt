/*
 * Builds a fresh scope on each call; its SupervisorJob keeps one failed child from cancelling its
 * siblings.
 */
package com.privator.communication_center.live_pointer.utils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

internal object CoroutineScopeFactory : () -> CoroutineScope {
    override fun invoke(): CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
}
