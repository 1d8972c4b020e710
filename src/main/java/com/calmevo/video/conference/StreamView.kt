package com.calmevo.video.conference

import android.graphics.Matrix
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Interface representing the view for the video stream.
 */
interface StreamView {

    /**
     * State of the stream view
     */
    val state: StateFlow<State>

    /**
     * State indicating whether the user is able to zoom the video with the pinch gesture
     */
    val zoomGesturesEnabled: MutableStateFlow<Boolean>

    /**
     * State indicating the the zoom applied to the video
     */
    val scaleType: MutableStateFlow<ScaleType>

    /**
     * The type of zoom applied to the video
     */
    sealed class ScaleType {

        /**
         * Fit zoom behaviour
         */
        object Fit : ScaleType()

        /**
         * Fill zoom behaviour
         */
        data class Fill(
            /**
             * The acceptable area of the video that is allowed to be cut, starting from 0 to 1 where 0 is an area that is always visible, 1 maybe not at all.
             */
            val acceptableCutPercentage: Float = 0.39f
        ) : ScaleType()
    }

    /**
     * Class representing the state of the stream
     */
    sealed class State {
        /**
         * The stream is rendering
         */
        data class Rendering(
            /**
             * A flow indicating when the definition of the stream changes
             */
            val definition: SharedFlow<Input.Video.Quality.Definition>,
            /**
             * A flow indicating the zoom applied to the stream
             */
            val matrix: SharedFlow<Matrix>
        ) : State() {

            /**
             * Returns a string representing the definition of the stream.
             *
             * @return The string representation of the definition.
             */
            override fun toString(): String {
                // Reads only the replay cache, so printing never suspends or subscribes; before
                // any definition is emitted the list is empty.
                return "${Rendering::class.java.simpleName} definition: ${definition.replayCache}"
            }
        }

        /**
         * The stream is not rendering
         */
        object NotRendering : State()

        /**
         * Returns the simple class name of the State object.
         *
         * @return The simple class name of the State object.
         */
        override fun toString(): String {
            /**
             * Uses the runtime subclass, so NotRendering prints as "NotRendering"; Rendering
             * overrides this to add its cached definitions.
             */
            return this::class.java.simpleName
        }
    }
}
