package com.privator.communication_center.call_client

import com.privator.communication_center.call.Call
import com.privator.communication_center.call.CallOptions
import com.privator.communication_center.call.CustomEvent
import com.privator.communication_center.call.OnCallCreationObserver
import com.privator.communication_center.call.OnCustomEventObserver
import com.calmevo.video_core_av.PrivatorCoreAV
import com.calmevo.video_networking.configuration.Environment
import com.calmevo.video_networking.configuration.Region
import com.calmevo.video_networking.connector.Connector
import com.calmevo.video_utils.logging.PriorityLogger
import okhttp3.OkHttpClient
import kotlinx.coroutines.flow.StateFlow

/**
 * Extends Connector, so state here overrides the Connector state with the client's own State type.
 */
interface CallClientInstance : Connector {

    /**
     * The logger is the only optional field; it defaults to null.
     */
    data class Configuration(
        override val appId: String,
        override val environment: Environment,
        override val httpStack: OkHttpClient,
        override val region: Region,
        override val logger: PriorityLogger? = null
    ) : com.calmevo.video_networking.configuration.Configuration {
        /**
         * A field-by-field copy. httpStack and logger are passed as references, so the copy shares
         * the same instances.
         */
        internal constructor(configuration: Configuration) : this(
            configuration.appId,
            configuration.environment,
            configuration.httpStack,
            configuration.region,
            configuration.logger
        )
    }

    companion object {

        /**
         * Accepts any networking Configuration, not only the nested one. Only httpStack and logger
         * are also forwarded to PrivatorCoreAV.
         */
        fun create(configuration: com.calmevo.video_networking.configuration.Configuration): CallClientInstance {
            // apply runs after the CallClient constructor, so PrivatorCoreAV is set up only once
            // the client exists.
            return CallClient(configuration).apply {
                // Gives PrivatorCoreAV the same HTTP stack and logger as the client. A null logger
                // is passed on unchanged.
                PrivatorCoreAV {
                    httpStack = configuration.httpStack
                    logger = configuration.logger
                }
            }
        }
    }

    /**
     * Get the state of the client
     */
    override val state: StateFlow<Connector.State>

    /**
     * The [CompanyDetails]
     */
    val companyDetails: StateFlow<CompanyDetails?>

    /**
     * Contains all communication center contacts status
     */
    val contacts: Contacts?

    /**
     * Call registry
     */
    val callRegistry: Map<String, Call>

    /**
     * Call the provided list of users with the specified options and associate them to the provided requestId
     */
    fun call(requestId: String, users: List<String>, options: CallOptions? = null)

    /**
     * Call the provided list of users and associate them to the provided requestId
     */
    fun call(requestId: String, users: List<String>) = call(requestId, users, null)

    /**
     * Join using the provided username and token
     * @param username the username
     * @param token the call token
     */
    fun join(username: String, token: String)

    /**
     * Send a [CustomEvent]
     * @param event the [CustomEvent]
     * @param onSuccess the success callback
     * @param onError the error callback
     */
    fun sendCustomEvent(
        event: CustomEvent,
        onSuccess: ((CustomEvent) -> Unit)? = null,
        onError: ((CustomEvent, String) -> Unit)? = null
    )

    /**
     * Add an [OnIncomingCallObserver]
     * @param observer the [OnIncomingCallObserver]
     * @return the [CallClientInstance]
     */
    fun addIncomingCallObserver(observer: OnIncomingCallObserver): CallClientInstance

    /**
     * Add an [OnCallCreationObserver]
     * @param observer the [OnCallCreationObserver]
     */
    fun addCreationObserver(observer: OnCallCreationObserver)

    /**
     * Add an [OnCustomEventObserver]
     * @param observer the [OnCustomEventObserver]
     */
    fun addCustomEventObserver(observer: OnCustomEventObserver)

    /**
     * Remove an [OnIncomingCallObserver]
     * @param observer the [OnIncomingCallObserver]
     * @return the [CallClientInstance]
     */
    fun removeIncomingCallObserver(observer: OnIncomingCallObserver): CallClientInstance

    /**
     * Remove an [OnCallCreationObserver] that is currently registered as an observer of this [CallClientInstance]
     * @param observer the [OnCallCreationObserver]
     */
    fun removeCreationObserver(observer: OnCallCreationObserver)

    /**
     * Remove an [OnCustomEventObserver] that is currently registered as an observer of this [CallClientInstance]
     * @param observer the [OnCustomEventObserver]
     */
    fun removeCustomEventObserver(observer: OnCustomEventObserver)

    /**
     * Remove all observers
     */
    fun removeAllObservers()
}
