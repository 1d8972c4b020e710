/*
 * Observer collection that is itself an incoming-call observer, usable wherever a single observer
 * is.
 */
package com.privator.communication_center.call_client

import com.calmevo.video_utils.observer.ObserverCollection

interface IncomingCallObserverCollection : ObserverCollection<OnIncomingCallObserver>, OnIncomingCallObserver
