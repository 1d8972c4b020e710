/*
 * Lets one object both hold custom-event observers and be called as a custom-event observer.
 */
package com.privator.communication_center.call

import com.calmevo.video_utils.observer.ObserverCollection

internal interface CustomEventsObserverCollection : ObserverCollection<OnCustomEventObserver>, OnCustomEventObserver
