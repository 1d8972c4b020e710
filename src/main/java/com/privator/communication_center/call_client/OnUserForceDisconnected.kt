/*
 * Sets the client's state to the inactive-user disconnection error, then calls clean.
 */
package com.privator.communication_center.call_client

import com.calmevo.video_networking.connector.Connector

internal fun CallClient.onUserForceDisconnected() {
    state.value = Connector.State.Disconnected.Error.UserInactive
    clean()
}
