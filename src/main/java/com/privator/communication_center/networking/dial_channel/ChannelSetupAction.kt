/*
 * Stores an access link on the dial channel and then runs the next action.
 */
package com.privator.communication_center.networking.dial_channel

private class ChannelSetupAction(
    private val dialChannel: DialChannel,
    private val accessLink: String,
    private val next: () -> Unit
) : () -> Unit {
    /**
     * The link is set first, so the next action can rely on it already being in place.
     */
    override fun invoke() {
        dialChannel.setDialAccessLink(accessLink)
        next.invoke()
    }
}
