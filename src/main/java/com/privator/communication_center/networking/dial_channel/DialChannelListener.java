package com.privator.communication_center.networking.dial_channel;

import com.privator.communication_center.call.Call;
import com.privator.communication_center.call.participant.CallParticipantStatus;
import com.privator.communication_center.networking.ChannelObserver;
import com.privator.communication_center.networking.models.ActiveCall;
import com.privator.communication_center.networking.models.CallClientCompanyDetails;
import com.privator.communication_center.networking.models.CallClientConnectedUser;
import com.privator.communication_center.networking.models.CallClientUser;
import com.privator.communication_center.networking.models.ForceDisconnectEvent;

import java.util.Date;
import java.util.List;

/**
 * Interface for listening to channel events
 */
public interface DialChannelListener extends ChannelObserver {

    /**
     * Method triggered when an active call list is received.
     *
     * @param activeCalls list of active calls
     */
    void onActiveCallListReceived(List<ActiveCall> activeCalls);

    /**
     * Method triggered when a user successfully authenticated with the video center
     */
    void onUserAuthenticated(CallClientConnectedUser user, CallClientCompanyDetails company);

    /**
     * Method triggered when an user error occurs
     *
     * @param exception the user error
     */
    void onUserAuthenticationError(DialChannelException exception);

    /**
     * Method triggered when user is going to be disconnected
     *
     * @param reason the reason of force disconnect
     */
    void onUserForceDisconnected(ForceDisconnectEvent.Reason reason);

    /**
     * Method triggered when user's authentication is about to expire
     *
     * @param expiry the expiry date
     */
    void onUserAuthenticationIsAboutToExpire(Date expiry);

    /**
     * Method triggered when user's details are updated
     *
     * @param user the user entity
     */
    void onUserUpdate(CallClientUser user);

    /**
     * Method triggered when call participant status is changed
     *
     * @param callId     call id
     * @param userId     the call participant whose status was changed
     * @param userStatus the participant call status
     */
    void onCallParticipantStatusChanged(String callId, String userId, CallParticipantStatus userStatus);

    /**
     * Method triggered when a call is answered
     *
     * @param callId the id of the call
     * @param userId the id of the answering user
     */
    void onCallAnswered(String callId, String userId);

    /**
     * Method triggered when a call is terminated
     *
     * @param callId the id of the call
     * @param userId the id of the terminating user
     * @param reason the reason for which the call is terminated
     */
    void onCallEnded(String callId, String userId, Call.EndReason reason);

    /**
     * Method triggered when a call is declined
     *
     * @param callId the id of the call
     * @param userId the id of the declining user
     * @param reason the reason for which the call is declined
     */
    void onCallDeclined(String callId, String userId, Call.EndReason reason);

    /**
     * Method triggered when the call type is upgraded
     *
     * @param callId the id of the call, userId the id of the user that upgraded call
     */
    void onCallTypeUpgraded(String callId, String userId);
}
