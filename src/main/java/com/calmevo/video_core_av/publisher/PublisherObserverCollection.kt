package com.calmevo.video_core_av.publisher

import com.calmevo.video_utils.observer.ObserverCollection

/**
 * Interface that defines the collection of observers [PublisherObserver]
 *
 */
sealed interface PublisherObserverCollection : ObserverCollection<PublisherObserver>, PublisherObserver
