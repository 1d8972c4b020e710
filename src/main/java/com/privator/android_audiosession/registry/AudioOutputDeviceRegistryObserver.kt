package com.privator.android_audiosession.registry

import com.privator.android_audiosession.model.AudioOutputDevice

/**
 * Observer of the audio output device registry
 */
interface AudioOutputDeviceRegistryObserver : RegistryObserver<AudioOutputDevice>
