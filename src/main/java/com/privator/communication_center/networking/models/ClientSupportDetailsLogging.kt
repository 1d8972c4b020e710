/*
 * Parses the two support date strings with one fixed pattern and logs a matching deprecation
 * notice. A missing deprecation date, then a missing end date, select shorter messages. With both
 * dates set, the current time decides between an end of support still ahead and one already
 * passed. The notice always goes to the Android log as a warning, and to the optional
 * PriorityLogger as a warning or, once support has ended, as an error.
 */
@file:JvmName("ClientSupportDetailsKt")

package com.privator.communication_center.networking.models

import android.util.Log
import com.calmevo.video_utils.logging.PriorityLogger
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal fun ClientSupportDetails.logIfDeprecated(logger: PriorityLogger?) {
    // A non-null string that does not match this pattern makes parse throw ParseException, which
    // leaves the function before anything is logged.
    val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault())
    val deprecationDate = deprecationDate?.let {
        dateFormat.parse(it)
    }

    val endOfSupport = endOfSupportDate?.let {
        dateFormat.parse(it)
    }

    // The end of support has already passed: reported as an error instead of a warning
    var reachedEndOfSupport = false
    // Branch order matters: a null deprecation date gives the generic text even when an end date
    // is set, and an end date equal to the current instant is not after it, so it falls to the
    // final branch.
    val warningMessage = if (deprecationDate == null) {
        "This client version has been deprecated.\nPlease update your sdk version to the latest version available as soon as possible.\nSee https://docs.vendor.example/clientsdk/ for more details."
    } else if (endOfSupport == null) {
        "This client version has been deprecated on $deprecationDate.\nPlease update your sdk version to the latest version available as soon as possible.\nSee https://docs.vendor.example/clientsdk/ for more details."
    } else if (endOfSupport.after(Date())) {
        "This client version has been deprecated on $deprecationDate.\nIt will be supported until $endOfSupport.\nPlease update your sdk version to the latest version available as soon as possible.\nSee https://docs.vendor.example/clientsdk/ for more details."
    } else {
        reachedEndOfSupport = true
        "This client version has reached end of support on $endOfSupport.\nSDK connection with server could be inhibited at any time.\nPlease update your sdk to the latest version available.\nSee https://docs.vendor.example/clientsdk/ for more details"
    }

    Log.w("VideoSdk", warningMessage)
    if (reachedEndOfSupport) logger?.error(256, "VideoSdk", warningMessage)
    else logger?.warn(256, "VideoSdk", warningMessage)
}
