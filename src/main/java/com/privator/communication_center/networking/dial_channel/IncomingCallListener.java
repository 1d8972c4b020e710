package com.privator.communication_center.networking.dial_channel;

import com.privator.communication_center.call.participant.BaseCallParticipants;
import com.privator.communication_center.networking.models.CallOptionResponse;

/**
 * Interface for accepting/rejecting incoming call
 */
public interface IncomingCallListener {

    /**
     * Function to accept/reject an incoming call
     *
     * @param user    UUID of the caller user
     * @param options info about the call type
     * @param call    call entity
     */
    void onIncomingCall(String user, CallOptionResponse options, BaseCallParticipants call);
}
