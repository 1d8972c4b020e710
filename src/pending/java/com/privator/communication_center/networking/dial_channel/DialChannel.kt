package com.privator.communication_center.networking.dial_channel

import com.privator.communication_center.call.participant.BaseCallParticipants
import com.privator.communication_center.networking.models.CallClientUser
import com.privator.communication_center.networking.models.CallHost
import com.privator.communication_center.networking.models.CallOptionResponse
import com.privator.communication_center.networking.models.CallbackResponse
import com.privator.communication_center.networking.models.DialCallResponse
import com.privator.communication_center.networking.models.Response
import com.privator.communication_center.networking.models.ResponseError
import com.privator.communication_center.networking.models.ResponseParseError
import com.privator.communication_center.networking.models.ResponseTimeoutError
import com.privator.communication_center.networking.models.RoomResponse
import com.privator.communication_center.networking.toJson
import io.socket.client.Ack
import com.calmevo.socket_io.client.AckWithTimeOut
import com.calmevo.socket_io.client.NoAck
import com.calmevo.video_core_av.utils.extensions.json
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import org.json.JSONObject

class DialChannel {
    object AckCallbacks {
        class SuccessAckCallback(private val args: Array<out Any?>) : (Any?) -> Unit {
            override fun invoke(data: Any?) {
                // The reply goes to the last Ack among the handler arguments; with no Ack in them,
                // nothing is sent.
                val ack = args.findLast { it is Ack } as? Ack
                ack?.call(CallbackResponse(data).toJson())
            }
        }

        class ErrorAckCallback(private val args: Array<out Any?>) : (String, String) -> Unit {
            override fun invoke(c: String, m: String) {
                val ack = args.findLast { it is Ack } as? Ack
                ack?.call(CallbackResponse(error = ResponseError(c, m)).toJson())
            }
        }
    }

    internal class DialCallAction(private val response: Response<DialCallResponse>,
                                  private val onError: (String?, String) -> Unit,
                                  private val onSuccess: (String, CallHost, CallOptionResponse?, BaseCallParticipants) -> Unit) : () -> Unit {
        override fun invoke() {
            response.data?.also {
                // A data payload missing roomAlias, callHost or participants throws here instead
                // of reaching onError.
                onSuccess(it.roomAlias!!, it.callHost!!, it.options, it.participants!!)
            } ?: onError(response.error?.code, response.error?.message ?: "Failed to create call")
        }

    }

    internal class ChannelDisconnectedAction(private val onError: (String, String) -> Unit) : () -> Unit {
        override fun invoke() {
            onError("client_error", "Channel is disconnected")
        }
    }

    internal class ErrorMessageAction2(private val onError: (String?) -> Unit, private val error: ResponseError) : () -> Unit {
        override fun invoke() {
            onError(error.message)
        }
    }

    internal class GetUserAction(private val response: Response<CallClientUser>,
                                 private val onError: (String) -> Unit,
                                 private val onSuccess: (CallClientUser) -> Unit) : () -> Unit {
        override fun invoke() {
            response.data?.also {
                onSuccess(it)
            } ?: onError(response.error?.message ?: "Failed to get user")
        }
    }

    internal class ResponseErrorMessageAction(private val onError: (String?) -> Unit,
                                              private val error: ResponseError) : () -> Unit {
        override fun invoke() {
            onError(error.message)
        }
    }

    internal class GetUsersAction(private val response: Response<ArrayList<CallClientUser>>,
                                  private val onSuccess: (ArrayList<CallClientUser>) -> Unit) : () -> Unit {
        override fun invoke() {
            // With no data nothing is called, so a failed lookup reports neither success nor
            // error.
            response.data?.also { onSuccess(it) }
        }
    }

    internal class ErrorHandlingAction(private val error: ResponseError,
                                       private val dialChannel: DialChannel,
                                       private val onError: (String?, String?) -> Unit) : () -> Unit {
        override fun invoke() {
            // Parse errors are only logged, under code 256, and never reach onError; every other
            // error is forwarded with its code and message.
            when (error) {
                is ResponseParseError -> dialChannel.configuration.logger?.error(256, message = "${error.message} with reason= ${error.reason}")
                else -> onError(error.code, error.message)
            }
        }
    }

    internal class UpgradeRoomAction(private val response: Response<RoomResponse>,
                                     private val onError: (String) -> Unit,
                                     private val onSuccess: (String) -> Unit) : () -> Unit {
        override fun invoke() {
            response.data?.also { onSuccess(it.roomAlias) } ?: onError(response.error?.message ?: "Failed to upgrade")
        }
    }

    internal class ResponseAckWithTimeOut(private val onFailure: (Boolean) -> Unit, private val onSuccess: (Boolean) -> Unit) : AckWithTimeOut(15000) {
        override fun onSuccess(vararg args: Any?) {
            try {
                // A NoAck first argument means no reply came back, and it is reported as failure
                // with false.
                when (args.firstOrNull()) {
                    is NoAck -> {
                        ResponseTimeoutError()
                        onFailure(false)
                    }
                    else -> {
                        // The ack payload may be a Response, a JSONObject or raw values to re-encode
                        val response = when {
                            args.isEmpty() -> args as Response<Boolean>
                            // The JSONObject is turned back into a string so it can be decoded
                            // with the shared json instance.
                            args.firstOrNull() is JSONObject -> json.decodeFromString<Response<Boolean>>(args.first().toString())
                            args.firstOrNull() is Response<*> -> args.firstOrNull() as Response<Boolean>
                            else -> kotlin.runCatching {
                                // Any other payload is re-encoded and decoded again; getOrThrow
                                // passes a failure on to the catch below.
                                json.decodeFromString<Response<Boolean>>(json.encodeToString(args))
                            }.getOrThrow()
                        }
                        // Only data that is exactly true counts as true; a null or false value
                        // still goes to onSuccess, with false.
                        onSuccess(response.data == true)
                    }
                }
            } catch (e: Throwable) {
                // Any decode or cast failure ends here and gives the same onFailure(false) as a
                // missing reply.
                ResponseParseError(reason = e.message ?: "unknown parse error")
                onFailure(false)
            }
        }
    }
}
