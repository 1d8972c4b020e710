package com.calmevo.video_extension_audio.extensions

import com.privator.android_audiosession.session.AudioCallSessionListener
import com.calmevo.video_utils.observer.ObserverCollection

/**
 * A helper interface that combines [ObserverCollection] and [AudioCallSessionListener] interfaces.
 */
interface AudioCallSessionObservers : ObserverCollection<AudioCallSessionListener>,
    AudioCallSessionListener
