/*
 * Types one object as both a SubscriberObserver registry and a SubscriberObserver.
 */
package com.calmevo.video_core_av.subscriber

import com.calmevo.video_utils.observer.ObserverCollection

interface SubscriberObserverCollection : ObserverCollection<SubscriberObserver>, SubscriberObserver
