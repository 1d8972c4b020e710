/*
 * Joins the Subscriber and SubscriberOperations contracts into one internal interface. The nested
 * static helpers answer whether audio or video is disabled by delegating to
 * Subscriber.DefaultImpls.
 */
package com.calmevo.video_core_av.subscriber.internal;

import com.calmevo.video_core_av.subscriber.Subscriber;
import com.calmevo.video_core_av.subscriber.SubscriberOperations;

public interface InternalSubscriber extends
        Subscriber,
        SubscriberOperations {

    abstract class SubscriberDefaults {
        public static boolean checkAudioDisabled(InternalSubscriber subscriber) {
            return Subscriber.DefaultImpls.isAudioDisabled(subscriber);
        }
        public static boolean checkVideoDisabled(InternalSubscriber subscriber) {
            return Subscriber.DefaultImpls.isVideoDisabled(subscriber);
        }
    }
}
