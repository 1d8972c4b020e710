/*
 * Renders a WebRTC stream's first video track into a renderer supplied by the subclass and reports
 * rendering events to registered observers. play attaches a ProxyVideoSink that targets the
 * renderer. release, shared by stop and pause, detaches that sink and resets state, and the
 * isPlaying flag pairs each start with one release. If play runs while the view is off-window, or
 * the view detaches while playing, the stream is kept weakly and played again from
 * onAttachedToWindow.
 */
package com.calmevo.video_core_av.view

import android.content.Context
import android.graphics.Bitmap
import android.os.HandlerThread
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.core.view.ViewCompat
import com.calmevo.video_core_av.PrivatorCoreAV
import com.calmevo.video_core_av.Stream
import com.calmevo.video_core_av.utils.WebRtcEnvironment
import com.calmevo.video_core_av.utils.extensions.blockingExecute
import com.calmevo.video_core_av.view.renderer.ProxyVideoSink
import com.calmevo.video_core_av.view.renderer.RendererFrameEvents
import com.calmevo.video_core_av.view.renderer.ViewRenderer
import com.calmevo.video_utils.ExecutorsServiceFactory
import com.calmevo.video_utils.WeakHandler
import com.calmevo.video_utils.observer.BaseObserverCollection
import java.lang.ref.WeakReference
import java.lang.reflect.Proxy
import java.util.concurrent.atomic.AtomicBoolean
import org.webrtc.EglRenderer
import org.webrtc.RendererCommon

/**
 * A widget to display a live Conference/Call Stream.
 * @see PrivatorView
 * @see VideoStreamView
 */
abstract class StreamView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    internal abstract fun viewRenderer(): ViewRenderer
    protected abstract fun inflateLayoutRes(): Int
    protected abstract fun handleAttributes(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)

    /**
     * play switches this from false to true and release switches it from true to false, so a
     * repeated play is rejected and the cleanup in release runs at most once per play.
     */
    private val isPlaying = AtomicBoolean(false)
    private var rendererEvents: RendererFrameEvents? = null
    /**
     * The stream is held weakly so the view does not keep it alive. stop clears it, while pause
     * keeps it for a replay on reattach.
     */
    private var mStream: WeakReference<Stream>? = null
    private var mProxyRenderer: ProxyVideoSink? = null
    /**
     * Set when playback must wait for a window, either because play was called before attach or
     * because the view detached while playing. It is cleared once onAttachedToWindow has replayed
     * the stream.
     */
    private var detachedFromWindow = false
    private val renderThread by lazy {
        WeakHandler(sharedRenderThread.looper)
    }

    private companion object {
        /**
         * A single HandlerThread is started on first use and shared by every StreamView instance;
         * frame-capture results are posted through it.
         */
        val sharedRenderThread by lazy { HandlerThread("renderThread").apply { start() } }
    }

    /**
     * This is a dynamic proxy, so every collection or OnViewStatusObserver call on viewObservers
     * is routed to the invoke method of the BaseObserverCollection handler, which is built with
     * the main executor service.
     */
    private var viewObservers: ViewStatusObserverCollection = Proxy.newProxyInstance(
        ViewStatusObserverCollection::class.java.classLoader,
        arrayOf<Class<*>>(ViewStatusObserverCollection::class.java),
        BaseObserverCollection<OnViewStatusObserver>(ExecutorsServiceFactory.mainExecutorService)
    ) as ViewStatusObserverCollection

    /**
     * The current scale type of this view
     * @see ScaleType
     * @see StreamView.setScaleType
     */
    var currentScaleType: ScaleType = ScaleType.FIT

    private lateinit var viewRenderer: ViewRenderer
    var isRendering = false

    var frameWidth = 0
    var frameHeight = 0
    var frameRotation = 0
    var isAudioPlaying = false

    /**
     * Set the view scaling
     * @param scaleType
     */
    fun setScaleType(scaleType: ScaleType) {
        currentScaleType = scaleType
        when (scaleType) {
            ScaleType.FIT -> viewRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT)
            ScaleType.FILL -> viewRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
            ScaleType.BALANCED -> viewRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_BALANCED)
        }
    }

    /**
     * Add the view status observer
     * @param viewObserver
     * @see OnViewStatusObserver
     */
    fun addViewStatusObserver(viewObserver: OnViewStatusObserver) {
        viewObservers.add(viewObserver)
    }

    /**
     * If set to true, the view is mirrored.
     * @param mirror True to mirror the video, false to not.
     */
    fun setMirror(mirror: Boolean) {
        viewRenderer.setMirror(mirror)
    }

    /**
     * Enable or disable the video frame rendering.
     * @param disable If true the video frame rendering will be disabled
     */
    fun disableVideoRendering(disable: Boolean) {
        if (isPlaying.get()) {
            this.isRendering = !disable
            mProxyRenderer?.disableRendering(disable)
        }
    }

    /**
     * Starts streaming in this view the provided stream.
     * If a stream is already being rendered, a warning is logged and nothing changes.
     * @param stream The stream to be rendered inside this view.
     */
    fun play(stream: Stream) {
        if (!ViewCompat.isAttachedToWindow(this)) {
            mStream = WeakReference(stream)
            detachedFromWindow = true
            return
        }

        // Rejects a stream without a media stream, and also a second play while one is already
        // playing. The compareAndSet claims the playing state for this call, and it is not
        // evaluated when mediaStream is null.
        if (stream.mediaStream == null || !isPlaying.compareAndSet(false, true)) {
            PrivatorCoreAV.logger?.warn(
                32,
                message = "The view is already rendering!! Pause/Stop the rendering and play again! ${stream.streamId}"
            )
            return
        }

        mStream = WeakReference(stream)
        isAudioPlaying = !stream.isAudioMuted
        // With no video tracks the view is still marked playing, but no sink is attached and no
        // observer event is sent.
        val videoTrackCount = stream.mediaStream?.videoTracks?.size ?: 0
        if (videoTrackCount > 0) {
            rendererEvents = object : RendererFrameEvents {
                override fun onFirstFrameRendered(frameWidth: Int, frameHeight: Int, frameRotation: Int) {
                    isRendering = true
                    this@StreamView.frameWidth = frameWidth
                    this@StreamView.frameHeight = frameHeight
                    this@StreamView.frameRotation = frameRotation
                    viewObservers.onFirstFrameRendered()
                }

                override fun onFrameResolutionChanged(frameWidth: Int, frameHeight: Int, frameRotation: Int) {
                    // Repeats of the same size and rotation are dropped. For example, 640x480 at 0
                    // followed by 640x480 at 90 is reported, while a second 640x480 at 90 is not.
                    if (this@StreamView.frameWidth == frameWidth &&
                        this@StreamView.frameHeight == frameHeight &&
                        this@StreamView.frameRotation == frameRotation
                    ) return
                    this@StreamView.frameWidth = frameWidth
                    this@StreamView.frameHeight = frameHeight
                    this@StreamView.frameRotation = frameRotation
                    viewObservers.onViewSizeChanged(frameWidth, frameHeight, frameRotation)
                }
            }

            mProxyRenderer = ProxyVideoSink()
            val eglContext =
                WebRtcEnvironment.eglBase.eglBaseContext!!
            viewRenderer.init(eglContext, rendererEvents!!)
            mProxyRenderer!!.setTarget(viewRenderer)
            var attachError: Throwable? = null
            // Only track 0 gets the sink. A failure is stored in attachError and checked after
            // blockingExecute returns, so an exception from addSink does not reach the caller.
            blockingExecute {
                runCatching { stream.mediaStream?.videoTracks?.get(0)?.addSink(mProxyRenderer) }
                    .onFailure { attachError = it }
            }
            // isPlaying is still true at this point, so release clears and releases the renderer
            // and observers get onRenderingStopped instead of onRenderingStarted.
            if (attachError != null) {
                release(clearImage = true, paused = false)
                return
            }
            viewObservers.onRenderingStarted()
        }
    }

    /**
     * Stops rendering of this view.
     */
    fun stop() {
        release(clearImage = true, paused = false)
        mStream?.clear()
        mStream = null
    }

    /**
     * Pauses rendering of this view.
     */
    fun pause() {
        release(clearImage = false, paused = true)
    }

    /**
     * Remove the view status observer
     * @param viewObserver
     * @see OnViewStatusObserver
     */
    fun removeViewStatusObserver(viewObserver: OnViewStatusObserver) {
        viewObservers.remove(viewObserver)
    }

    /**
     * Remove all the view status observers
     * @see OnViewStatusObserver
     */
    fun removeAllObservers() {
        viewObservers.clear()
    }

    fun captureFrame() {
        // When nothing is rendering or the video is muted, observers still get an answer: a null
        // bitmap posted on the render thread.
        if (!isRendering || mStream?.get()?.isVideoMuted == true) {
            renderThread.post {
                viewObservers.onFrameCaptured(null)
            }
            return
        }

        // The listener removes itself after its first bitmap, which makes each call a one-shot
        // capture.
        viewRenderer.addFrameListener(object : EglRenderer.FrameListener {
            override fun onFrame(bitmap: Bitmap?) {
                renderThread.post {
                    viewObservers.onFrameCaptured(bitmap)
                    viewRenderer.removeFrameListener(this)
                }
            }
        })
    }

    /**
     * Replays a deferred stream. If the weakly held stream has already been collected,
     * detachedFromWindow stays set.
     */
    override fun onAttachedToWindow() {
        if (detachedFromWindow) {
            mStream?.get()?.also {
                play(it)
                detachedFromWindow = false
            }
        }
        super.onAttachedToWindow()
    }

    /**
     * Only a playing view is paused on detach; the kept stream and the flag let onAttachedToWindow
     * call play again.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        if (!isPlaying.get()) return
        detachedFromWindow = true
        pause()
    }

    /**
     * The layout must be inflated before viewRenderer() looks up the renderer. The renderer must
     * also be assigned before setScaleType and handleAttributes, which may call setMirror, since
     * both use it.
     */
    init {
        /** Inflate Video - View **/
        inflate(context, inflateLayoutRes(), this)
        viewRenderer = viewRenderer()
        setScaleType(currentScaleType)
        handleAttributes(context, attrs, defStyleAttr)
    }

    private fun release(clearImage: Boolean = true, paused: Boolean = false) {
        // Only the call that switches isPlaying from true to false does any cleanup, so stop after
        // pause, or a second stop, does nothing and sends no event.
        if (isPlaying.compareAndSet(true, false)) {
            isRendering = false
            // pause keeps the last image and stop clears it. In both cases the renderer is
            // released before the proxy's target is nulled and the sink is removed from every
            // video track.
            if (clearImage) viewRenderer.clearImage()
            viewRenderer.release()
            try {
                mProxyRenderer?.setTarget(null)
                blockingExecute {
                    mStream?.get()?.mediaStream?.videoTracks?.forEach { track ->
                        track.removeSink(mProxyRenderer)
                    }
                }
                rendererEvents = null
                mProxyRenderer = null
            } catch (ex: Throwable) {
                // errors while detaching the sinks are ignored
            }
            if (paused) viewObservers.onRenderingPaused() else viewObservers.onRenderingStopped()
        }
    }
}
