/*
 * Callbacks fired when a stream is added or removed.
 */
package com.calmevo.video_core_av.peerconnection.listeners;

import com.calmevo.video_core_av.Stream;

public interface StreamListener {
    void onStreamAdded(Stream stream);
    void onStreamRemoved(Stream stream);
}
