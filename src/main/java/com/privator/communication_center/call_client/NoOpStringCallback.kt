/*
 * A callback that accepts any message and ignores it.
 */
package com.privator.communication_center.call_client

internal object NoOpStringCallback : (Any?) -> Unit {

    override fun invoke(message: Any?) {
    }
}
