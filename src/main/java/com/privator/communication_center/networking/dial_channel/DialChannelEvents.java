/*
 * Holds the string names of events on the dial channel. The first group holds names the server
 * sends to the client, and the second holds names the client sends to the server. Each value is a
 * colon-separated name with a "room:", "users:", "user:" or "switchboard:" prefix.
 */
package com.privator.communication_center.networking.dial_channel;

/**
 * Constants describing all the possible events on Dial Channel
 */
public final class DialChannelEvents {

    /**
     * Events transmitted from server to the client
     */
    public static final String ROOM_DELETED = "room:deleted";
    public static final String DIAL_STOPPED = "room:dial_stopped";
    public static final String DIAL_ANSWERED = "room:dial_answered";
    public static final String DIAL_DECLINED = "room:dial_declined";
    public static final String DIAL_INCOMING = "room:dial_incoming";
    public static final String PARTICIPANT_STATUS_CHANGED = "room:participant_status_changed";
    /**
     * This is the same string as PARTICIPANT_UPDATE below, so one event name is used in both
     * directions.
     */
    public static final String PARTICIPANT_UPDATE_EVENT = "room:participant:update";
    public static final String VIDEO_UPGRADED = "room:video_upgraded";
    public static final String ACTIVE_CALLS = "room:active_calls";
    /**
     * This is the only name here under the "switchboard:" prefix.
     */
    public static final String SWITCHBOARD_CLIENT_DEPRECATED = "switchboard:client:deprecated";

    /**
     * Events transmitted from client to the server
     */
    public static final String CREATE_ROOM = "room:create";
    public static final String DIAL_ANSWER = "room:dial_answer";
    public static final String JOIN_URL = "room:join_url";
    public static final String LEAVE_ROOM = "room:leave";
    public static final String PARTICIPANT_UPDATE = "room:participant:update";
    /**
     * Uses the plural "users:" prefix, unlike the singular "user:" used by GET_USER and
     * UPDATE_USER.
     */
    public static final String SUBSCRIBE_USERS = "users:sub";
    public static final String UNSUBSCRIBE_USERS = "users:unsub";
    public static final String GET_USERS = "users:get";
    public static final String GET_USER = "user:get";
    public static final String UPDATE_USER = "user:update";
    /**
     * Equal in value to UPDATE_USER, so either constant matches the same event name in any string
     * comparison.
     */
    public static final String UPDATE_USER_ALT = "user:update";
    public static final String UPGRADE_VIDEO = "room:upgrade_video";
    public static final String GET_ACTIVE_CALLS_LIST = "room:get_active_calls_list";
}
