package com.calmevo.socket_io.client;

/**
 * The argument an {@link AckWithTimeOut} receives instead of the server's answer when none came in time.
 */
public class NoAck {
}
