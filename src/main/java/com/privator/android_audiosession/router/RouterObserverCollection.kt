package com.privator.android_audiosession.router

import com.calmevo.video_utils.observer.ObserverCollection

/**
 * Observer collection for [OnRouterItemChangedObserver] notifications
 */
interface RouterObserverCollection<T> :
    ObserverCollection<OnRouterItemChangedObserver<T>>, OnRouterItemChangedObserver<T>
