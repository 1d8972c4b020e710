/*
 * A single object that both holds RoomObserver instances and implements every RoomObserver
 * callback itself.
 */
package com.calmevo.video_core_av.room

import com.calmevo.video_utils.observer.ObserverCollection

interface RoomObserverCollection : ObserverCollection<RoomObserver>, RoomObserver
