/*
 * Lets one object both hold observers and receive the state-change call it broadcasts.
 */
package com.calmevo.video_core_av.capturer.video

import com.calmevo.video_utils.observer.ObserverCollection

internal interface VideoControllerObserverCollection : ObserverCollection<VideoControllerObserver>, VideoControllerObserver
