package com.calmevo.video_extension_audio.extensions

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob

/**
 * Extension function to create a [CoroutineScope] that has a `SupervisorJob`, child of this CoroutineScope's `Job`
 * if it has one, with `Dispatchers.Main`
 */
fun CoroutineScope.newChildMainScope() = CoroutineScope(
    coroutineContext[Job].let { parent ->
        SupervisorJob(parent) + Dispatchers.Main
    }
)
