package com.calmevo.video.whiteboard

import android.net.Uri
import android.webkit.WebView
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow

/**
 * Interface representing the whiteboard component
 */
interface Whiteboard {

    /**
     * The state of the whiteboard
     */
    val state: StateFlow<State>

    /**
     * The Flow of events to send
     */
    val events: SharedFlow<Event>

    /**
     * The whiteboard view
     */
    val view: MutableStateFlow<WhiteboardView?>

    /**
     * The connected participants to the whiteboard
     */
    val participants: StateFlow<*>

    /**
     * Load the whiteboard
     */
    fun load(options: LoadOptions = LoadOptions())

    /**
     * Add media file to the whiteboard
     * @param uri The uri of the file to share
     */
    fun addMediaFile(uri: Uri): Result<com.calmevo.video.sharedfolder.SharedFile>

    /**
     * Unload the whiteboard
     */
    fun unload()

    /**
     * The state of the whiteboard
     */
    sealed class State {

        /**
         * State representing a loading whiteboard
         */
        object Loading : State()

        /**
         * State representing a loaded whiteboard
         */
        object Loaded : State()

        /**
         * State representing an unloaded whiteboard
         */
        sealed class Unloaded : State() {

            /**
             * Companion state representing an unloaded whiteboard
             */
            companion object : Unloaded() {
                /**
                 * A companion object's Java simple name is "Companion", so the generic toString
                 * would print that; this keeps the printed state as "Unloaded".
                 */
                override fun toString(): String = "Unloaded"
            }

            /**
             * State representing a unloading whiteboard dues to an error
             * @property reason The reason why the whiteboard could not been loaded
             */
            sealed class Error(open val reason: String) : Unloaded() {

                /**
                 * Error states print their reason instead of the class name, so Cache prints
                 * "Error: Could not load cache".
                 */
                override fun toString(): String = "Error: $reason"

                /**
                 * Cache error state
                 */
                object Cache : Error("Could not load cache")

                /**
                 * Unknown error state
                 */
                data class Unknown(override val reason: String) : Error(reason) {
                    /**
                     * A data class generates its own toString ("Unknown(reason=...)"); calling
                     * super restores the Error format, so Unknown("timeout") prints "Error:
                     * timeout".
                     */
                    override fun toString(): String = super.toString()
                }
            }
        }

        // Default for the object states: Loading prints "Loading". The Unloaded states override it
        // because the class name alone would be wrong or would drop the reason.
        override fun toString(): String = this::class.java.simpleName
    }

    /**
     * The Whiteboard event to send
     */
    sealed interface Event {

        /**
         * The request event
         * @property adminUserId The adminUserId that initiated the request
         */
        sealed class Request(open val adminUserId: String) : Event {

            /**
             * The show event
             * @property adminUserId The adminUserId that initiated the show request
             */
            data class Show(override val adminUserId: String) : Request(adminUserId)

            /**
             * The hide event
             * @property adminUserId The adminUserId that initiated the hide request
             */
            data class Hide(override val adminUserId: String) : Request(adminUserId)
        }

        /**
         * Text events are data classes that hold a callback, so equality compares the callback
         * too: two Edit events with the same oldText but different callbacks are not equal.
         */
        sealed class Text : Event {

            data class Add(val completion: (String) -> Unit) : Text()

            data class Edit(val oldText: String, val completion: (String) -> Unit) : Text()
        }
    }

    /**
     * Options for the whiteboard load
     * @property mode The mode of the whiteboard
     */
    data class LoadOptions(val mode: Mode = Mode.Default) {

        /**
         * The mode of the whiteboard
         */
        sealed class Mode {

            /**
             * The default mode of the whiteboard
             */
            companion object Default : Mode()

            /**
             * The view only mode of the whiteboard
             */
            object ViewOnly : Mode()
        }
    }
}
