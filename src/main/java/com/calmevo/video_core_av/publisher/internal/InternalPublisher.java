/*
 * Joins the Publisher and PublisherOperations contracts into one internal interface. The nested
 * static helpers answer whether audio or video is disabled by delegating to
 * Publisher.DefaultImpls.
 */
package com.calmevo.video_core_av.publisher.internal;

import com.calmevo.video_core_av.publisher.Publisher;
import com.calmevo.video_core_av.publisher.PublisherOperations;

public interface InternalPublisher extends
        Publisher,
        PublisherOperations {

    abstract class PublisherDefaults {
        public static boolean checkAudioDisabled(InternalPublisher publisher) {
            return Publisher.DefaultImpls.isAudioDisabled(publisher);
        }
        public static boolean checkVideoDisabled(InternalPublisher publisher) {
            return Publisher.DefaultImpls.isVideoDisabled(publisher);
        }
    }

}
