package com.privator.communication_center.networking.dial_channel;

import com.calmevo.video_utils.observer.ObserverCollection;

/**
 * A collection of {@link IncomingCallListener}. It will propagate the methods onIncomingCall
 * to all the elements of the collection
 */
public interface IncomingCallListenerCollection extends ObserverCollection<IncomingCallListener>, IncomingCallListener {
}
