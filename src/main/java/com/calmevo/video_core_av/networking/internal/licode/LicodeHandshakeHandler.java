package com.calmevo.video_core_av.networking.internal.licode;

import com.calmevo.video_core_av.networking.internal.models.LicodeHandshakeMessage;

/**
 * A single-method contract for the room's initial handshake message.
 */
public interface LicodeHandshakeHandler {

    /**
     * Handle the initial room handshake
     *
     * @param licodeHandshakeMessage the {@link LicodeHandshakeMessage}.
     */
    void handleHandshake(LicodeHandshakeMessage licodeHandshakeMessage);
}
