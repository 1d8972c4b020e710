/*
 * Holds FrameProviderObserver objects and is itself one, so it can be passed wherever a single
 * observer is expected.
 */
package com.calmevo.video_core_av.capturer.internal.video.provider;

import com.calmevo.video_core_av.capturer.video.provider.FrameProviderObserver;
import com.calmevo.video_utils.observer.ObserverCollection;

public interface FrameProviderObserverCollection extends ObserverCollection<FrameProviderObserver>, FrameProviderObserver {
}
