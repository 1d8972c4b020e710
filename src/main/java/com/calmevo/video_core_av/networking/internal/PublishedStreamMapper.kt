/*
 * Converts between the app's Stream model and the PublishedStreamDescription wire model, and
 * checks whether a Wi-Fi or mobile network is connected. buildPublishedStreamDescription describes
 * a local stream for publishing from the user, room and layer count. toStream turns a received
 * description back into a Stream and recovers the user from its attributes.
 * toPublishedStreamDescription builds a shorter description holding only the media flags, id and
 * optional mute state.
 */
package com.calmevo.video_core_av.networking.internal

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import com.calmevo.video_core_av.Stream
import com.calmevo.video_core_av.networking.internal.models.PublishedStreamDescription
import com.calmevo.video_core_av.networking.internal.models.SimulcastSpatialLayers
import com.calmevo.video_core_av.networking.models.MuteStreamOption
import com.calmevo.video_core_av.room.RoomInfo
import com.calmevo.video_core_av.room.RoomType
import com.calmevo.video_core_av.room.RoomUser
import com.calmevo.video_core_av.utils.extensions.json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement

@SuppressLint("MissingPermission")
internal fun Context.isWifiConnected(): Boolean {
    return isNetworkTypeConnected(ConnectivityManager.TYPE_WIFI)
}

@SuppressLint("MissingPermission")
internal fun Context.isMobileConnected(): Boolean {
    return isNetworkTypeConnected(ConnectivityManager.TYPE_MOBILE)
}

@Suppress("DEPRECATION")
private fun Context.isNetworkTypeConnected(type: Int): Boolean {
    val manager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    return manager.hasConnectedNetworkType(type)
}

/**
 * Returns true if any network reports the given legacy type and is connected. A network with null
 * info counts as no match, and an empty network list gives false.
 */
@Suppress("DEPRECATION")
private fun ConnectivityManager.hasConnectedNetworkType(type: Int) =
    allNetworks.any {
        getNetworkInfo(it)?.let { networkInfo ->
            networkInfo.type == type && networkInfo.isConnected
        } ?: false
    }

internal fun buildPublishedStreamDescription(
    loggedUser: RoomUser,
    publishingStream: Stream,
    roomInfo: RoomInfo,
    maxLayers: Int?
): PublishedStreamDescription {
    return PublishedStreamDescription().apply {
        id = publishingStream.streamId
        // Relay rooms are marked "p2p" and all others "erizo"; a stream with neither audio nor
        // video gets "data" instead, set below.
        state = if (roomInfo.roomType == RoomType.RELAY) "p2p" else "erizo"
        audio = JsonPrimitive(publishingStream.hasAudio)
        video = JsonPrimitive(publishingStream.hasVideo)
        audioMuted = publishingStream.isAudioMuted
        videoMuted = publishingStream.isVideoMuted
        screen = publishingStream.isScreenshare
        broadcast = publishingStream.isBroadcast
        // Simulcast is set only when a layer count is given; otherwise it keeps its default.
        maxLayers?.let {
            simulcast = SimulcastSpatialLayers(it)
        }
        if (!publishingStream.hasAudio && !publishingStream.hasVideo) {
            data = JsonPrimitive(true)
            state = "data"
        }
        // The user is encoded under both "usrObj" and "userObj", and toStream accepts either key.
        attributes = mapOf(
            Pair("roomInfo", roomInfo.roomId ?: ""),
            Pair("type", if (roomInfo.roomType == RoomType.RELAY) "o2o" else "mtm"),
            Pair("name", "android"),
            Pair("userAlias", loggedUser.userAlias ?: ""),
            Pair("usrObj", json.encodeToJsonElement(loggedUser)),
            Pair("userObj", json.encodeToJsonElement(loggedUser))
        )
    }
}

internal fun PublishedStreamDescription.toStream(): Stream {
    // Keys are tried in order: userObj, usrObj, then baseUser. If none is present or the value is
    // not a JsonElement, a default RoomUser is used.
    val userObj = (attributes?.get("userObj")
        ?: attributes?.get("usrObj")
        ?: attributes?.get("baseUser")) as? JsonElement
    return Stream().apply {
        // The description must carry an id; a null id throws here.
        streamId = this@toStream.id!!
        roomUser = (userObj?.let {
            json.decodeFromJsonElement<RoomUser?>(it)
        } ?: RoomUser()).apply {
            // A "userAlias" attribute, if present, replaces the alias of the decoded user.
            this@toStream.attributes?.get("userAlias")?.let { userAlias = it.toString() }
        }
        isScreenshare = this@toStream.attributes?.get("name")?.toString() == "screensharing" || this@toStream.screen
        isBroadcast = this@toStream.attributes?.get("broadcast")?.toString() == "true" || this@toStream.broadcast
        // A track counts as muted when it is flagged muted or absent; for example, videoMuted
        // false with hasVideo false gives isVideoMuted true.
        isAudioMuted = this@toStream.audioMuted || !this@toStream.hasAudio
        isVideoMuted = this@toStream.videoMuted || !this@toStream.hasVideo
        attributes = this@toStream.attributes
        hasAudio = this@toStream.hasAudio
        hasVideo = this@toStream.hasVideo
        hasData = this@toStream.data != null
    }.also { it.remote = it.copy() }
}

internal fun Stream.toPublishedStreamDescription(muteStreamOption: MuteStreamOption?): PublishedStreamDescription {
    return PublishedStreamDescription().apply {
        audio = JsonPrimitive(this@toPublishedStreamDescription.hasAudio)
        video = JsonPrimitive(this@toPublishedStreamDescription.hasVideo)
        id = streamId
        screen = isScreenshare
        broadcast = isBroadcast
        // Without an option, both mute flags keep their defaults.
        muteStreamOption?.let {
            this.audioMuted = it.audio
            this.videoMuted = it.video
        }
    }
}
