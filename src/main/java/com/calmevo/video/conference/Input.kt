package com.calmevo.video.conference

import android.util.Range
import com.calmevo.video.conference.internal.core_av.me.inputs.CustomVideoInput
import com.calmevo.video_core_av.capturer.video.provider.FrameProvider
import java.util.UUID
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Representation of an input
 */
interface Input {

    /**
     * Identifies the input. Video.My.create fills it with a random UUID string when no id is
     * passed.
     */
    val id: String

    /**
     * @suppress
     */
    val state: StateFlow<State>

    /**
     * @suppress
     */
    val enabled: StateFlow<Boolean>

    /**
     * Events emitted by the input
     */
    val events: SharedFlow<out InputEvent>

    /**
     * Enable the input signal
     */
    fun tryEnable(): Boolean

    /**
     * Disable the input signal
     */
    fun tryDisable(): Boolean

    /**
     * The states of an Input
     */
    sealed class State {

        /**
         * State emitted by the Input when it's not active
         */
        object Idle : State()

        /**
         * State emitted by the Input when is ready to receive the first frame of data through the Calmevo SDK object
         */
        object Active : State()

        /**
         * State emitted by the Input when it's closed
         */
        sealed class Closed(open val reason: String) : State() {

            /**
             * State emitted by the Input when it's closed.
             */
            companion object : Closed("The input has been closed")

            /**
             * State emitted by the Input when its permissions have not yet been granted and it's waiting for the user to grant them.
             */
            object AwaitingPermission : Closed("Waiting for the input permission")

            /**
             * State emitted by the Input when a non recoverable problem has occurred.
             */
            sealed class Error(reason: String) : Closed(reason) {

                /**
                 * State emitted by the Input when a generic error has occurred.
                 */
                companion object : Error("An error has occurred")

                /**
                 * State emitted by the Input when it's trying to recover a problem caused by camera video capture hardware or microphone audio capture hardware.
                 */
                data class Hardware(override val reason: String) : Error(reason)

                /**
                 * State emitted by the Input when its permissions have been permanently denied and are not available anymore
                 */
                object Permission : Error("Permission to use this input has not been granted")

                /**
                 * The Error companion and Permission print as "Error: <reason>", for example
                 * "Error: Permission to use this input has not been granted". Hardware is a data
                 * class, so it generates its own toString and prints in the data class form
                 * instead.
                 */
                override fun toString(): String {
                    return "Error: $reason"
                }
            }

            /**
             * Applies to the Closed companion and AwaitingPermission, for example "Closed: The
             * input has been closed". Error replaces the prefix with its own.
             */
            override fun toString(): String {
                return "Closed: $reason"
            }
        }

        /**
         * Idle and Active print their simple class name, "Idle" and "Active". Every Closed state
         * overrides this to include its reason.
         */
        override fun toString(): String {
            return javaClass.simpleName
        }
    }

    /**
     * An InputEvent object represent a generic event emitted by an Input.
     */
    interface InputEvent {

        /**
         * The originator CallParticipant of the InputEvent
         */
        val producer: CallParticipant
    }

    /**
     * A VideoInput object extends the concept of video Input adding the capability to signal application the flow of the image to be displayed.
     */
    interface Video : Input {

        /**
         * The video quality state that this Input is currently sending
         */
        val currentQuality: StateFlow<Quality>

        /**
         * Events emitted by the video input
         */
        override val events: SharedFlow<out Event>

        /**
         * The view bound to this video input
         */
        val view: MutableStateFlow<VideoStreamView?>

        /**
         * @suppress
         */
        interface Event : InputEvent {

            /**
             * Represents an Input.Video pointer event.
             */
            interface Pointer : Event {

                /**
                 * Represents the position of the pointer, in coordinates between 0-1, as it was located inside the touched user's rendered screen.
                 */
                data class Position constructor(val x: Float, val y: Float)

                /**
                 * Represents the pointer action.
                 */
                sealed class Action {
                    /**
                     * Move and Idle are singletons, so actions can be compared by identity or
                     * matched exhaustively with when.
                     */
                    object Move : Action()
                    object Idle : Action()
                }

                /**
                 * Pointer's action. See [Input.Video.Event.Pointer.Action].
                 */
                val action: Action

                /**
                 * Coordinates of the pointer. See [Input.Video.Event.Pointer.Position].
                 */
                val position: Position
            }
        }

        /**
         * A Video Input object extension in charge of downloading and displaying other participant's related flow of images.
         *
         * Access this object from a connected participant to display a participant display and interact with it
         */
        interface Screen : Video {

            /**
             * A VideoInput.Screen.My object extension in charge of sharing the current user's screen. Use this object to display in the user interface, a view of what the user is sending
             */
            interface My : Video.My, Screen
        }

        /**
         * A VideoInput.Video.Custom object represents the current user's custom video input
         */
        interface Custom : My

        /**
         * A VideoInput.Video.My object extension in charge of sharing the current user's display. Use this object to display in the user interface, a view of what the user is sending
         */
        interface My : Video {

            /**
             * Internal
             */
            companion object {
                /**
                 * Each call without an explicit id draws a new random UUID, so inputs built this
                 * way get distinct ids. The result is a Custom input fed by the given frame
                 * provider.
                 */
                fun create(id: String = UUID.randomUUID().toString(), frameProvider: FrameProvider): Custom = CustomVideoInput(id, frameProvider)
            }

            /**
             * The video or screen effect that this Video.My object is currently sending
             */
            val currentEffect: StateFlow<Effect.Video?>

            /**
             * Set the quality for the current camera Input.
             * @param fps The frames per second to capture
             * @param definition the desired video definition
             */
            fun setQuality(definition: Quality.Definition, fps: Int = currentQuality.value.fps)

            /**
             * Try to apply the specified Effect to the current camera Input stream
             * @param effect The effect to apply to the current Input
             * @return True if the effect is applied. False otherwise.
             */
            fun tryApplyEffect(effect: Effect.Video): Boolean
        }

        /**
         * A Video Input object extension in charge of downloading and displaying other participant's related flow of images.
         *
         * Access this object from a connected participant to display a participant display and interact with it
         */
        interface Camera : Video {

            /**
             * A Video Input.Video.My object extension in charge of sharing the current user's camera. Use this object to display in the user interface, a view of what the user is sending
             */
            interface Internal : My, Camera {

                /**
                 * Represents a Video Input Lens object capable of providing optical effects to the Video Input
                 */
                interface Lens {

                    /**
                     * Exposed Lens name
                     */
                    val name: String

                    /**
                     * Lens rear state
                     */
                    val isRear: Boolean

                    /**
                     * Available qualities of the current Lens
                     */
                    val availableQualities: List<Quality>

                    /**
                     * Zoom optical property effect
                     */
                    val zoom: StateFlow<Zoom?>

                    /**
                     * FlashLight optical effect
                     */
                    val flashLight: StateFlow<FlashLight?>
                }

                /**
                 * Represents a Video Input Lens object capable of providing zoom effects to the Video Input
                 */
                interface Zoom {

                    /**
                     * Range of current tryZoom values
                     */
                    val range: Range<Float>

                    /**
                     * Zoom value currently applied.
                     */
                    val value: StateFlow<Float>

                    /**
                     * Try to set the current Video Input Lens Zoom configuration.
                     * @param value Value of zoom to set. Must have a value between the range of possible values.
                     * @return True if the zoom value was applied. False otherwise.
                     */
                    fun tryZoom(value: Float): Boolean
                }

                /**
                 * Represents a Video Input Lens object capable of providing flash light effects to the Video Input
                 */
                interface FlashLight {

                    /**
                     * Represents the FlashLight enabling state configuration.
                     */
                    val enabled: StateFlow<Boolean>

                    /**
                     * Try to enable the current Video Input Lens FlashLight configuration.
                     * @return True if the flashlight is successfully turned on. False otherwise.
                     */
                    fun tryEnable(): Boolean

                    /**
                     * Try to disable the current Video Input Lens FlashLight configuration.
                     * @return True if the flashlight is successfully turned off. False otherwise.
                     */
                    fun tryDisable(): Boolean
                }

                /**
                 * The current Video Input Lens object in use
                 */
                val currentLens: StateFlow<Lens>

                /**
                 * List of all available Video Input Lens objects.
                 */
                val lenses: List<Lens>

                /**
                 * Try to set the Video Input current Lens configuration
                 * @param lens The lens object to be configured.
                 */
                fun setLens(lens: Lens)
            }

            /**
             * Camera input related to an external USB source
             */
            interface Usb : My, Camera {

                /**
                 * The external source name
                 */
                val name: String
            }
        }

        /**
         * Represents the current user application camera.
         */
        interface Application : My

        /**
         * Represents the quality of the Video.My Input
         */
        data class Quality constructor(val definition: Definition, val fps: Int) {

            /**
             * Represents the definition (resolution) of Video.My Input
             */
            sealed class Definition(open val width: Int, open val height: Int) {

                /**
                 * Private, so callers reach arbitrary sizes only through create. Create never
                 * wraps a standard size in this class.
                 */
                private data class CustomDefinition(override val width: Int, override val height: Int) : Definition(width, height)

                companion object {
                    /**
                     * Low definition
                     */
                    private const val LD_WIDTH = 360
                    private const val LD_HEIGHT = 240

                    /**
                     * Standard definition
                     */
                    private const val SD_WIDTH = 640
                    private const val SD_HEIGHT = 480

                    /**
                     * High definition
                     */
                    private const val HD_WIDTH = 1280
                    private const val HD_HEIGHT = 720

                    /**
                     * Full HD definition
                     */
                    private const val FHD_WIDTH = 1920
                    private const val FHD_HEIGHT = 1080

                    /**
                     * Ultra High definition 4K
                     */
                    private const val UHD_4K_WIDTH = 3840
                    private const val UHD_4K_HEIGHT = 2160

                    /**
                     * Maps a standard size back to its shared object, so create(1280, 720) returns
                     * HD itself and create(800, 600) yields a CustomDefinition. Width comes first,
                     * so create(720, 1280) matches nothing and becomes custom. No range check is
                     * made, so zero or negative sizes are accepted as custom.
                     */
                    fun create(width: Int, height: Int): Definition {
                        return when {
                            width == LD.width && height == LD.height -> LD
                            width == SD.width && height == SD.height -> SD
                            width == HD.width && height == HD.height -> HD
                            width == FHD.width && height == FHD.height -> FHD
                            width == UHD4K.width && height == UHD4K.height -> UHD4K
                            else -> CustomDefinition(width, height)
                        }
                    }
                }

                /**
                 * Two definitions are equal when width and height match. The concrete class is not
                 * compared.
                 */
                override fun equals(other: Any?): Boolean {
                    if (this === other) return true
                    if (other !is Definition) return false

                    if (width != other.width) return false
                    if (height != other.height) return false

                    return true
                }

                /**
                 * Built from the same two fields as equals, so equal definitions share a hash. HD
                 * gives 31 * 1280 + 720 = 40400. Very large sizes wrap silently on Int overflow.
                 */
                override fun hashCode(): Int {
                    var result = width
                    result = 31 * result + height
                    return result
                }

                /**
                 * The size constants stay private, so outside code reads them through these
                 * objects' width and height.
                 */
                object LD : Definition(LD_WIDTH, LD_HEIGHT)

                object SD : Definition(SD_WIDTH, SD_HEIGHT)

                object HD : Definition(HD_WIDTH, HD_HEIGHT)

                object FHD : Definition(FHD_WIDTH, FHD_HEIGHT)

                object UHD4K : Definition(UHD_4K_WIDTH, UHD_4K_HEIGHT)
            }

            /**
             * Quality(Definition.HD, 30) prints "1280x720, 30".
             */
            override fun toString(): String {
                return "${definition.width}x${definition.height}, $fps"
            }
        }
    }

    /**
     * A AudioInput object represent an interface to exchange audio streams with a recipient.
     */
    interface Audio : Input {

        /**
         * Events emitted by the audio input
         */
        override val events: SharedFlow<out Event>

        /**
         * The audio events concept
         */
        interface Event : InputEvent {

            /**
             * @suppress
             */
            interface Request : Event {
                interface Mute : Request
            }
        }
    }
}
