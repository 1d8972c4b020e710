package com.calmevo.video.sharedfolder

import kotlinx.coroutines.flow.StateFlow

/**
 * The files shared in a call: the local user's uploads and the files the others announced.
 */
interface SharedFolder {

    val files: StateFlow<List<SharedFile>>
}
