package com.privator.communication_center.networking.dial_channel;

import com.privator.communication_center.networking.ChannelObserverCollection;

/**
 * Interface that extends the {@link DialChannelListener} interface
 * providing the behaviour of a {@link ChannelObserverCollection} of {@link DialChannelListener}
 */
public interface DialChannelListenerCollection extends ChannelObserverCollection<DialChannelListener>, DialChannelListener {

}
