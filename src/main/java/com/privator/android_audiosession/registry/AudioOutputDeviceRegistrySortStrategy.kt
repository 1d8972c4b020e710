package com.privator.android_audiosession.registry

import com.privator.android_audiosession.model.AudioOutputDevice

/**
 * Sort strategy of the audio output device registry
 */
interface AudioOutputDeviceRegistrySortStrategy : SortStrategy<AudioOutputDevice>
