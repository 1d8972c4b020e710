package com.privator.communication_center.call_client

/**
 * Accepts any message and does nothing with it.
 */
private object NoOpStringCallback : (String) -> Unit {

    override fun invoke(message: String) {
    }
}
