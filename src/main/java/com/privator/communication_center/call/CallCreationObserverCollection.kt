/*
 * Combines a collection of call creation observers with the observer interface itself.
 */
package com.privator.communication_center.call

import com.calmevo.video_utils.observer.ObserverCollection

interface CallCreationObserverCollection: ObserverCollection<OnCallCreationObserver>, OnCallCreationObserver
