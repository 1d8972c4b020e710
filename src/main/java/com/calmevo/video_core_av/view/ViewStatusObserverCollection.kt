package com.calmevo.video_core_av.view

import com.calmevo.video_utils.observer.ObserverCollection

/**
 * ViewStatusObserverCollection is a collection containing[OnViewStatusObserver]'s.
 * Provides a non modifiable copy of the collection for broadcasting events.
 */
internal interface ViewStatusObserverCollection : ObserverCollection<OnViewStatusObserver>, OnViewStatusObserver
