/*
 * Ties NetworkChannel to CallChannelObserver observers held in a CallChannelObservable collection,
 * and declares no methods of its own.
 */
package com.privator.communication_center.networking;

import com.privator.communication_center.networking.call_channel.CallChannelObservable;
import com.privator.communication_center.networking.call_channel.CallChannelObserver;

public interface CallChannel extends NetworkChannel<CallChannelObserver, CallChannelObservable> {

}
