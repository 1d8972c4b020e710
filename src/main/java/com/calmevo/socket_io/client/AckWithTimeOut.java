package com.calmevo.socket_io.client;

import io.socket.client.AckWithTimeout;

/**
 * An acknowledgement with a time limit, counted by the socket from the emit. The server's answer reaches
 * {@link #onSuccess}; if none comes within the timeout, or the socket closes first, onSuccess gets a single
 * {@link NoAck} instead and the socket drops any later answer, so only one of the two is delivered.
 */
public abstract class AckWithTimeOut extends AckWithTimeout {

    public AckWithTimeOut(long timeout) {
        super(timeout);
    }

    @Override
    public void onTimeout() {
        cancelTimer();
        onSuccess(new NoAck());
    }
}
