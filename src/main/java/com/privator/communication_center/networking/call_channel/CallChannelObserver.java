package com.privator.communication_center.networking.call_channel;

import com.privator.communication_center.networking.ChannelObserver;
import com.calmevo.video_core_av.room.RoomToken;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Adds room-level callbacks on top of the connection and custom-event callbacks inherited from
 * ChannelObserver.
 */
public interface CallChannelObserver extends ChannelObserver {

    /**
     * Notify the call creation
     *
     * @param roomToken The room token
     * @param roomId    The room identifier
     */
    void onCallCreated(@NotNull RoomToken roomToken, @Nullable String roomId);

    /**
     * Notify who disconnected from the call
     * [room]
     */
    void onCallUserDisconnection(@NotNull String userId);

    /**
     * Notify who connected to the call
     * [room]
     */
    void onCallUserConnection(@NotNull String userId);

    /**
     * Notify who kicked a user in the call
     * [room]
     */

    void onCallKickedByAdmin(@Nullable String adminId);

    /**
     * Notify the recording state
     * [room]
     */
    @SuppressWarnings("unused")
    void onCallRecordingStateChanged(boolean isOnGoing);

    /**
     * Notify when an error occur
     * [room]
     */
    @SuppressWarnings("unused")
    void onCallError(@NotNull CallChannelException callChannelException);

    @SuppressWarnings("all")
    final class DefaultImpls {
        /**
         * Bit 2 of the mask replaces roomId with null, so mask 2 reports a creation without a room
         * id. roomToken is always passed through unchanged.
         */
        public static void onCallCreated$default(CallChannelObserver callChannelObserver, RoomToken roomToken, String roomId, int mask, Object handler) {
            // A non-null handler is rejected, because super calls with default arguments are not
            // supported.
            if (handler != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: onCallCreated");
            }
            callChannelObserver.onCallCreated(roomToken, (mask & 2) != 0 ? null : roomId);
        }
    }
}
