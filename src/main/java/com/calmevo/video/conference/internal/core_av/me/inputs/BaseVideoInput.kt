/*
 * Shared base for local video inputs: it wraps a lazily built capturer around a replaceable frame
 * provider and exposes enabled, lifecycle state, effect and quality as flows. Subclasses set the
 * state and call startCapture, which waits for the first non-null view before binding and starting
 * the capturer. Effects swap the frame processor on the capturer's frame dispatcher, and quality
 * changes are written to the provider and then read back. close tears everything down in a fixed
 * order and cancels the main-thread scope.
 */
package com.calmevo.video.conference.internal.core_av.me.inputs

import com.calmevo.video.conference.Effect
import com.calmevo.video.conference.Input
import com.calmevo.video.conference.VideoStreamView
import com.calmevo.video.conference.internal.core_av.bindStateToView
import com.calmevo.video_core_av.capturer.Capturer
import com.calmevo.video_core_av.capturer.capturer
import com.calmevo.video_core_av.capturer.video.provider.FrameProvider
import com.calmevo.video_core_av.capturer.video.provider.FrameQuality
import com.calmevo.video_extension_virtual_background.blur.BlurVirtualBackgroundProcessor
import com.calmevo.video_extension_virtual_background.image.ImageVirtualBackgroundProcessor
import com.calmevo.video_utils.MutableSharedStateFlow
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.takeWhile

/**
 * Converts a provider's FrameQuality into the public quality value exposed through currentQuality.
 */
internal fun FrameQuality.toVideoQuality(): Input.Video.Quality = InputQualityMapper.toVideoQuality(this)

internal sealed class BaseVideoInput protected constructor(
    override val id: String,
    frameProvider: FrameProvider
) : Input.Video.My {

    // Mutable so a subclass can swap the provider after construction; the capturer's video block
    // reads this property when the lazy capturer is built.
    var frameProvider: FrameProvider = frameProvider

    // replay = 1 keeps the latest event for collectors that subscribe late.
    override val events = MutableSharedFlow<Input.Video.Event>(replay = 1)

    // Stays null until a view is attached; startCapture waits for the first non-null value, and
    // close resets it to null.
    final override val view: MutableStateFlow<VideoStreamView?> = MutableStateFlow(null)

    // Main-dispatcher scope that owns the view-wait job and the view binding; close cancels it.
    private val scope = MainScope()

    protected val capturer by lazy {
        capturer {
            video = {
                this.frameProvider = this@BaseVideoInput.frameProvider
            }
        }
    }

    // Starts true; subclasses pass it to the provider's state sync, and tryEnable and tryDisable
    // flip it.
    protected val enabledState: MutableStateFlow<Boolean> = MutableStateFlow(true)
    override val enabled: StateFlow<Boolean> = enabledState

    // Starts as AwaitingPermission; subclasses move it to Idle once they have a usable provider.
    protected val mutableState = MutableSharedStateFlow<Input.State>(Input.State.Closed.AwaitingPermission)
    override val state: StateFlow<Input.State> = mutableState

    override val currentEffect: MutableStateFlow<Effect.Video> = MutableStateFlow(Effect.Video.None)

    // Lazy, so it takes the quality of whichever provider is current on first access; setQuality
    // keeps it in step after that.
    private val qualityState by lazy { MutableStateFlow(this.frameProvider.frameQuality.toVideoQuality()) }
    override val currentQuality: StateFlow<Input.Video.Quality>
        get() = qualityState

    // Closes first and then overwrites the plain Closed state that close sets, so the final state
    // is Error.Permission.
    fun denyPermission() {
        close()
        mutableState.value = Input.State.Closed.Error.Permission
    }

    // Identity rests only on id, so two instances with the same id are equal whatever their
    // provider or state.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is BaseVideoInput) return false

        if (id != other.id) return false

        return true
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }

    // Once a view is set, bind it to the capturer and start capturing
    protected fun startCapture() {
        // takeWhile ends the flow at the first non-null view, and it ends at once if a view is
        // already set; onCompletion binds and starts only when cause is null, so a cancelled scope
        // skips both.
        view.takeWhile { it == null }
            .onCompletion { cause ->
                if (cause != null) return@onCompletion
                capturer.bindStateToView(view, scope)
                capturer.start()
            }
            .launchIn(scope)
    }

    // For example, a 1280x720 definition at 30 fps becomes FrameQuality(1280, 720, 30);
    // currentQuality is then read back from the provider, so it shows whatever the provider
    // stored.
    override fun setQuality(definition: Input.Video.Quality.Definition, fps: Int) {
        frameProvider.frameQuality = FrameQuality(definition.width, definition.height, fps)
        qualityState.value = frameProvider.frameQuality.toVideoQuality()
    }

    // Returns false if the same effect is already active; otherwise swaps the processor, with None
    // removing it, and records the effect even when the capturer has no video or dispatcher.
    override fun tryApplyEffect(effect: Effect.Video): Boolean {
        if (currentEffect.value == effect) return false
        when {
            effect is Effect.Video.Background.Blur -> {
                capturer.video?.frameDispatcher?.frameProcessor = BlurVirtualBackgroundProcessor(effect.factor)
            }
            effect is Effect.Video.Background.Image -> {
                capturer.video?.frameDispatcher?.frameProcessor = ImageVirtualBackgroundProcessor(effect.image)
            }
            effect is Effect.Video.None -> {
                capturer.video?.frameDispatcher?.frameProcessor = null
            }
        }
        currentEffect.value = effect
        return true
    }

    // Returns false if already disabled; otherwise clears the flag and turns off the capturer's
    // video.
    override fun tryDisable(): Boolean {
        if (!enabledState.value) return false
        enabledState.value = false
        capturer.video?.videoEnabled = false
        return true
    }

    override fun tryEnable(): Boolean {
        // Refuses while the state is any Closed subtype, including permission errors, or when the
        // input is already enabled.
        if (state.value is Input.State.Closed || enabledState.value) return false
        enabledState.value = true
        capturer.video?.videoEnabled = true
        return true
    }

    // Order: mark the input Closed, drop the view, disable video, destroy the capturer, then
    // cancel the scope that holds the view binding.
    fun close() {
        mutableState.value = Input.State.Closed
        view.value = null
        tryDisable()
        capturer.destroy()
        scope.cancel()
    }
}
