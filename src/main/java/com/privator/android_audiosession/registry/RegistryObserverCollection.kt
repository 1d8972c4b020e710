/*
 * A single type that holds RegistryObserver instances for audio output devices and is itself such
 * an observer.
 */
package com.privator.android_audiosession.registry

import com.privator.android_audiosession.model.AudioOutputDevice
import com.calmevo.video_utils.observer.ObserverCollection

interface RegistryObserverCollection : ObserverCollection<RegistryObserver<AudioOutputDevice>>, RegistryObserver<AudioOutputDevice>
