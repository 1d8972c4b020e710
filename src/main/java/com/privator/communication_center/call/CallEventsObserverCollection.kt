/*
 * Combines a collection of call event observers with the observer interface itself.
 */
package com.privator.communication_center.call

import com.calmevo.video_utils.observer.ObserverCollection

interface CallEventsObserverCollection : ObserverCollection<OnCallEventObserver>, OnCallEventObserver
