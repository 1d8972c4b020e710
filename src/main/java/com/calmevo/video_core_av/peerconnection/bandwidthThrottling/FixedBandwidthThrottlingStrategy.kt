package com.calmevo.video_core_av.peerconnection.bandwidthThrottling

/**
 * An [AbstractBandwidthThrottlingStrategy] that allows a fixed bandwidth consumption
 * @param networkMaxBandwidth the maximum bandwidth the library is allowed to consume
 */
class FixedBandwidthThrottlingStrategy(private val networkMaxBandwidth: Int) :
    AbstractBandwidthThrottlingStrategy() {

    /**
     * Returns the same limit whatever network is in use.
     */
    override fun maxBandwidth(): Int = networkMaxBandwidth
}
