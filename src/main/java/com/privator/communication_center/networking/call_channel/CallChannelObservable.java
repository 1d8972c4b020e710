/*
 * A CallChannelObserver collection that is itself a CallChannelObserver, so it can stand in for
 * one.
 */
package com.privator.communication_center.networking.call_channel;

import com.privator.communication_center.networking.ChannelObserverCollection;

public interface CallChannelObservable extends ChannelObserverCollection<CallChannelObserver>, CallChannelObserver {
}
