package com.calmevo.video.conference.internal.core_av.me.inputs

import com.calmevo.video.conference.Effect
import com.calmevo.video.conference.Input
import com.calmevo.video.conference.VideoStreamView
import com.calmevo.video.conference.internal.core_av.CapturerViewBinder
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

internal sealed class BaseVideoInput protected constructor(
    override val id: String,
    provider: FrameProvider
) : Input.Video.My {

    var provider: FrameProvider = provider

    override val events = MutableSharedFlow<Any>(replay = 1)

    final override val view: MutableStateFlow<VideoStreamView?> = MutableStateFlow(null)

    private val scope = MainScope()

    private val capturer = lazy {
        capturer {
            video = {
                frameProvider = this@BaseVideoInput.provider
            }
        }
    }

    private val enabledState: MutableStateFlow<Boolean> = MutableStateFlow(true)
    override val enabled: StateFlow<Boolean> = enabledState

    private val mutableState = MutableSharedStateFlow<Input.State>(Input.State.Closed.AwaitingPermission)
    override val state: StateFlow<Input.State> = mutableState

    override val currentEffect: MutableStateFlow<Effect.Video> = MutableStateFlow(Effect.Video.None)

    private val qualityState by lazy { MutableStateFlow(this.provider.frameQuality.toVideoQuality()) }
    override val currentQuality: StateFlow<Input.Video.Quality>
        get() = qualityState

    fun denyPermission() {
        close()
        mutableState.value = Input.State.Closed.Error.Permission
    }

    protected fun getCapturer(): Capturer = capturer.value

    protected fun getEnabledState(): MutableStateFlow<Boolean> = enabledState

    protected fun getMutableState(): MutableSharedStateFlow<Input.State> = mutableState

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
    protected fun observeView() {
        view.takeWhile { it == null }
            .onCompletion {
                CapturerViewBinder.bindStateToView(getCapturer(), view, scope)
                getCapturer().start()
            }
            .launchIn(scope)
    }

    override fun setQuality(definition: Input.Video.Quality.Definition, fps: Int) {
        provider.frameQuality = FrameQuality(definition.width, definition.height, fps)
        qualityState.value = provider.frameQuality.toVideoQuality()
    }

    override fun tryApplyEffect(effect: Effect.Video): Boolean {
        if (currentEffect.value == effect) return false
        when {
            effect is Effect.Video.Background.Blur -> {
                getCapturer().video?.frameDispatcher?.setFrameProcessor(BlurVirtualBackgroundProcessor(effect.factor))
            }
            effect is Effect.Video.Background.Image -> {
                getCapturer().video?.frameDispatcher?.setFrameProcessor(ImageVirtualBackgroundProcessor(effect.image))
            }
            effect is Effect.Video.None -> {
                getCapturer().video?.frameDispatcher?.setFrameProcessor(null)
            }
        }
        currentEffect.value = effect
        return true
    }

    override fun tryDisable(): Boolean {
        if (!enabledState.value) return false
        enabledState.value = false
        getCapturer().video?.setVideoEnabled(false)
        return true
    }

    override fun tryEnable(): Boolean {
        if (state.value is Input.State.Closed || enabledState.value) return false
        enabledState.value = true
        getCapturer().video?.setVideoEnabled(true)
        return true
    }

    fun close() {
        mutableState.value = Input.State.Closed
        view.value = null
        tryDisable()
        getCapturer().destroy()
        scope.cancel()
    }
}
