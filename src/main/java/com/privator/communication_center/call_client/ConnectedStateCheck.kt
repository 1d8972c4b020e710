/*
 * Tests a connector state and returns true only when it is the Connected state.
 */
package com.privator.communication_center.call_client

import com.calmevo.video_networking.connector.Connector

private class ConnectedStateCheck : suspend (Connector.State) -> Boolean {

    override suspend operator fun invoke(state: Connector.State): Boolean =
        state is Connector.State.Connected
}
