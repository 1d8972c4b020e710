/*
 * Groups an optional audio input and an optional video input under one id, with a lifecycle state
 * and open and close calls; the Mutable variant lets holders swap either input by writing to its
 * flow.
 */
package com.calmevo.video.conference

import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.MutableStateFlow

interface Stream {

    /**
     * @suppress
     */
    val id: String

    /**
     * @suppress
     */
    val state: StateFlow<State>

    /**
     * @suppress
     */
    val audio: StateFlow<Input.Audio?>

    /**
     * @suppress
     */
    val video: StateFlow<Input.Video?>

    /**
     * @suppress
     */
    fun open()

    /**
     * @suppress
     */
    fun close()

    /**
     * @suppress
     */
    sealed class State {

        /**
         * @suppress
         */
        object Open : State()

        /**
         * @suppress
         */
        object Live : State()

        /**
         * @suppress
         */
        sealed class Closed : State() {

            /**
             * @suppress
             */
            companion object : Closed() {
                /**
                 * The companion itself is the plain Closed state; without this override, the base
                 * toString would print the class name "Companion".
                 */
                override fun toString(): String = "Closed"
            }

            /**
             * @suppress
             */
            data class Error(val reason: String) : Closed() {
                /**
                 * For example, reason "timeout" prints as "Error: timeout".
                 */
                override fun toString(): String = "Error: $reason"
            }
        }

        override fun toString(): String {
            // Uses the runtime class's simple name, so Open prints "Open" and Live prints "Live".
            return javaClass.simpleName
        }
    }

    /**
     * Representation of a mutable input stream
     */
    interface Mutable : Stream {

        /**
         * @suppress
         */
        override val audio: MutableStateFlow<Input.Audio?>

        /**
         * @suppress
         */
        override val video: MutableStateFlow<Input.Video?>
    }
}
