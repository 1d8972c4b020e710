/*
 * String constants naming channel events. The room group shares the room: prefix, and the three
 * recording events differ only in their last segment.
 */
package com.privator.communication_center.networking.call_channel;

public final class CallChannelEvents {

    /**
     * These two names lack the room: prefix used by the group below.
     */
    public static final String TOKEN_RECEIVED = "tokenReceived";
    public static final String ERROR_MULTIPLE = "error:socket:multiple";

    // room events
    public static final String CONNECTED_USERS = "room:connectedUsers";
    public static final String USER_CONNECTION = "room:userConnection";
    public static final String USER_DISCONNECTION = "room:userDisconnection";
    public static final String ADMIN_KICK = "room:admin:kick";
    public static final String RECORDING_START = "room:recording:start";
    public static final String RECORDING_STOP = "room:recording:stop";
    public static final String RECORDING_INIT = "room:recording:init";

}
