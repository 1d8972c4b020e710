package com.calmevo.video.conference

import androidx.fragment.app.FragmentActivity
import kotlinx.coroutines.flow.StateFlow

/**
 * Interface which enables the exchange of streams.
 */
interface Inputs {

    /**
     * Available input kinds
     */
    sealed class Type {

        /**
         * Screen sharing input. releaseAll releases these together with the camera inputs.
         */
        object Screen : Type()

        /**
         * Sealed, so a camera request must name either the device camera or a USB webcam.
         */
        sealed class Camera : Type() {

            /**
             * Inputs which refer to the device hardware rear and front camera modules signals
             */
            object Internal : Camera()

            /**
             * Inputs which refer to a USB webcam
             */
            object External : Camera()
        }

        /**
         * Inputs which refer to the device hardware microphone signals.
         */
        object Microphone : Type()

        /**
         * Inputs which refer to the user device frame buffer signal
         */
        object Application : Type()

    }

    /**
     * Current available inputs list
     */
    val availableInputs: StateFlow<Set<Input>>

    /**
     * Request an input
     * @param context the context of the user invoking the request for the input
     * @param type the type of the input to build
     * @return A RequestResult object. It can contain an error or the requested input
     */
    suspend fun request(context: FragmentActivity, type: Type): RequestResult

    /**
     * Request a result to the request to acquire an input. Can contain an Input or a related error
     */
    sealed class RequestResult {

        /**
         * Success generation of an input
         * @property input the created input
         */
        data class Success(val input: Input) : RequestResult()

        /**
         * Error generation of an input
         */
        sealed class Error : RequestResult() {

            /**
             * Error generation of an input caused by permission refusal
             */
            sealed class PermissionDenied : Error() {

                /**
                 * Error caused when permissions for camera or microphone inputs have been permanently denied
                 */
                object ContactCameraUsageRestricted : PermissionDenied()

                /**
                 * Error caused when trying to request an Input of type different then InternalCamera or Microphone
                 */
                object InvalidPreferredType : PermissionDenied()

                /**
                 * Denial that comes from the system permission settings. Once covers a denial for
                 * this session only, Forever a permanent one.
                 */
                sealed class SystemAppPreference : PermissionDenied() {

                    /**
                     * Error caused when the required permissions have been denied only for this session
                     */
                    object Once : SystemAppPreference()

                    /**
                     * Error caused when the required permissions have been permanently denied and are not available anymore
                     */
                    object Forever : SystemAppPreference()
                }
            }
        }

        /**
         * Grab the requested input from the result
         * @return the requested input
         */
        inline fun <reified T : Input> getOrNull(): T? = (this as? Success)?.input as? T
    }

    /**
     * Release all the camera and screen sharing related inputs
     */
    fun releaseAll()

}
