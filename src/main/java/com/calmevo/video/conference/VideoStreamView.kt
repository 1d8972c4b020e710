/*
 * Wraps a core rendering view in a FrameLayout and exposes its rendering status, video size and
 * zoom controls as flows. The core view's status callbacks, registered only while this view is
 * attached to a window, move the shared state between Rendering and NotRendering and feed the
 * definition flow. Changes to zoomGesturesEnabled and scaleType are collected on the main scope
 * and passed to a gesture transformer bound to the inner TextureView. That transformer also
 * receives this view's touch events, and the current scale type is applied again on each first
 * rendered frame.
 */
package com.calmevo.video.conference

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.util.Size
import android.view.TextureView
import android.view.View
import android.widget.FrameLayout
import com.calmevo.video_core_av.R
import com.calmevo.video.conference.view_utils.ZoomWithGestureTransformer
import com.calmevo.video_core_av.view.OnViewStatusObserver
import com.calmevo.video_utils.MutableSharedStateFlow
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Class representing the video stream view.
 */
class VideoStreamView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null,
                                                defStyleAttr: Int = 0, defStyleRes: Int = 0
) : FrameLayout(context, attrs, defStyleAttr, defStyleRes), StreamView {

    override val zoomGesturesEnabled: MutableStateFlow<Boolean> = MutableStateFlow(false)

    override val scaleType: MutableStateFlow<StreamView.ScaleType> = MutableStateFlow(StreamView.ScaleType.Fit)

    private val internalState = MutableSharedStateFlow<StreamView.State>(StreamView.State.NotRendering)
    override val state: StateFlow<StreamView.State>
        get() = internalState

    private val renderingView = com.calmevo.video_core_av.view.VideoStreamView(context, attrs , defStyleAttr)

    private val scope = MainScope()

    private val zoomWithGestureTransformer =
        ZoomWithGestureTransformer(renderingView.findViewById<TextureView>(R.id.video)!!)

    /**
     * Starts from the inner view's size at construction, which is zero until layout; the layout
     * listener in init replaces it.
     */
    private val _videoSize = MutableStateFlow(Size(renderingView.width, renderingView.height))

    /**
     * StateFlow of the video size
     */
    val videoSize: StateFlow<Size> = _videoSize.asStateFlow()

    init {
        addView(renderingView)
        zoomGesturesEnabled
            .onEach { zoomWithGestureTransformer.isZoomEnabled = it }
            .launchIn(scope)
        // A StateFlow delivers its current value on collection, so Fit is applied as soon as
        // collection starts.
        scaleType
            .onEach { applyZoom(it) }
            .launchIn(scope)
        setOnTouchListener(zoomWithGestureTransformer)
        // Clipping is turned off at both levels so a zoomed texture can draw beyond its parent's
        // bounds.
        clipChildren = false
        renderingView.clipChildren = false
        renderingView.findViewById<View>(R.id.video)!!
            .addOnLayoutChangeListener { _, left, top, right, bottom, _, _, _, _ -> 
                val width = right - left
                val height = bottom - top
                _videoSize.update { Size(width, height) }
            }
    }

    /**
     * Declared after init but used only from the attach and detach callbacks, which run after
     * construction.
     */
    private val viewStatusObserver = object : OnViewStatusObserver {

        // Replay of one lets late collectors get the latest definition; Rendering.toString reads
        // this cache.
        private val definition = MutableSharedFlow<Input.Video.Quality.Definition>(1)

        override fun onFirstFrameRendered() {
            internalState.value = StreamView.State.Rendering(definition, zoomWithGestureTransformer.matrixFlow)
            applyZoom(scaleType.value)
        }

        override fun onRenderingStarted() = Unit

        override fun onFrameCaptured(bitmap: Bitmap?) = Unit

        override fun onRenderingPaused() {
            internalState.value = StreamView.State.NotRendering
        }

        override fun onRenderingStopped() {
            internalState.value = StreamView.State.NotRendering
        }

        override fun onViewSizeChanged(width: Int, height: Int, offset: Int) {
            // emit is a suspending call, so it is launched on the main scope from this plain
            // callback.
            scope.launch { definition.emit(Input.Video.Quality.Definition.create(width, height)) }
            zoomWithGestureTransformer.bind(width, height)
        }
    }

    private fun applyZoom(scaleType: StreamView.ScaleType) = when(scaleType) {
        is StreamView.ScaleType.Fit -> zoomWithGestureTransformer.fit()
        is StreamView.ScaleType.Fill -> zoomWithGestureTransformer.fill(scaleType.acceptableCutPercentage)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Registering only while attached means the state stops updating once the view leaves the
        // window.
        renderingView.addViewStatusObserver(viewStatusObserver)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        renderingView.removeViewStatusObserver(viewStatusObserver)
    }
}
