/*
 * Joins observer registration and the Licode room connection callbacks into a single interface
 * type.
 */
package com.calmevo.video_core_av.networking.internal.licode;

import com.calmevo.video_utils.observer.ObserverCollection;

public interface LicodeObservableRoom extends ObserverCollection, com.calmevo.video_core_av.networking.internal.licode.LicodeRoomConnection {}
