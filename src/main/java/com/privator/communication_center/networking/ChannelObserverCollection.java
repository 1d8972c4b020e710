/*
 * An observer collection that is itself a ChannelObserver, so it can stand in for one.
 */
package com.privator.communication_center.networking;

import com.calmevo.video_utils.observer.ObserverCollection;

public interface ChannelObserverCollection<T extends ChannelObserver> extends ObserverCollection<T>, ChannelObserver {
}
