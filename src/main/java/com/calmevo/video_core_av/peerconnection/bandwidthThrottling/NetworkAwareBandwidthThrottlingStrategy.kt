package com.calmevo.video_core_av.peerconnection.bandwidthThrottling

import android.content.Context
import com.calmevo.video_core_av.networking.internal.isMobileConnected
import com.calmevo.video_core_av.networking.internal.isWifiConnected
import java.lang.ref.WeakReference

/**
 * A [AbstractBandwidthThrottlingStrategy] that applies a SDP throttling policy depending
 * on the network type the user is connected to
 * @param context a context instance in order to be able to verify which network the user is connected to
 * @param wifiMaxBandwidth the maximum allowed bandwidth when connected to Wi-Fi. If not specified, no bandwidth limitations will be applied
 * @param cellularMaxBandwidth the maximum allowed bandwidth when not connected to Wi-Fi
 */
class NetworkAwareBandwidthThrottlingStrategy : AbstractBandwidthThrottlingStrategy {

    @Transient
    private var mContext: WeakReference<Context>? = null

    /** The maximum allowed bandwidth when connected to a Wi-Fi network*/
    val wifiMaxBandwidth: Int

    /** The maximum allowed bandwidth when connected to non-Wi-Fi network*/
    val cellularMaxBandwidth: Int

    /**
     * Without a context, maxBandwidth() always returns Int.MAX_VALUE, so both limits go unused.
     */
    constructor(wifiMaxBandwidth: Int, cellularMaxBandwidth: Int) {
        this.wifiMaxBandwidth = wifiMaxBandwidth
        this.cellularMaxBandwidth = cellularMaxBandwidth
    }

    /**
     * Defaults leave Wi-Fi effectively unlimited and cap other networks at 600 kbps.
     */
    constructor(context: Context, wifiMaxBandwidth: Int = Int.MAX_VALUE, cellularMaxBandwidth: Int = 600) :
        this(wifiMaxBandwidth, cellularMaxBandwidth) {
        mContext = WeakReference(context)
    }

    override fun maxBandwidth(): Int {
        // Once the context is gone, Int.MAX_VALUE is returned, which never lowers an existing b=AS
        // value.
        val context = mContext?.get() ?: return Int.MAX_VALUE
        if (context.isWifiConnected()) return wifiMaxBandwidth
        if (context.isMobileConnected()) return cellularMaxBandwidth
        // Any network other than Wi-Fi, including none, gets the cellular limit.
        return cellularMaxBandwidth
    }
}
