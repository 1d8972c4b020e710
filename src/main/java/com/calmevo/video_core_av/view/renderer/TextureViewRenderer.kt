/*
 * Displays WebRTC frames in a TextureView by passing each one to an EglRenderer that draws into
 * the view's SurfaceTexture. When a frame's rotated size or rotation changes, onFrame stores the
 * new values under layoutLock and reports them to rendererEvents. It then posts updateSurfaceSize
 * to the main thread, which may rescale the view transform, and requests a layout; onMeasure reads
 * the same values to size the view. Until init sets rendererEvents, frames are drawn but no
 * dimensions are recorded. While paused through pauseVideo or setFpsReduction(0), dimension
 * reporting, layout work and the first-frame event are skipped.
 */
package com.calmevo.video_core_av.view.renderer

import android.content.Context
import android.content.res.Resources
import android.graphics.Matrix
import android.graphics.Point
import android.graphics.SurfaceTexture
import android.os.Looper
import android.util.AttributeSet
import android.view.TextureView
import com.calmevo.video_core_av.PrivatorCoreAV
import com.calmevo.video_utils.WeakHandler
import java.util.concurrent.CountDownLatch
import org.webrtc.EglBase
import org.webrtc.EglRenderer
import org.webrtc.GlRectDrawer
import org.webrtc.RendererCommon
import org.webrtc.ThreadUtils
import org.webrtc.VideoFrame

/**
 * [TextureView] based [ViewRenderer] that renders frames through an [EglRenderer].
 */
internal class TextureViewRenderer @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    TextureView(context, attrs), ViewRenderer, TextureView.SurfaceTextureListener {

    /**
     * Turns the measure specs and the rotated frame size into a view size according to the chosen
     * scaling type.
     */
    private val videoLayoutMeasure = RendererCommon.VideoLayoutMeasure()

    /**
     * Owns the EGL surface and does the drawing; it is named with the view's resource entry name
     * as prefix.
     */
    private val eglRenderer: EglRenderer

    // Callback for reporting renderer events.
    private var rendererEvents: RendererFrameEvents? = null

    /**
     * Guards the rotated frame size and rotation, which are written in
     * updateFrameDimensionsAndReportEvents and read together in onMeasure.
     */
    private val layoutLock = Any()

    /**
     * Set by setEnableHardwareScaler; only when true does updateSurfaceSize compute a cropped
     * surface size.
     */
    private var enableFixedSize = false
    /**
     * Holds the size from SurfaceTexture callbacks or from updateSurfaceSize; it is reset to 0
     * when fixed size is off or any dimension is unknown.
     */
    private var surfaceWidth = 0
    private var surfaceHeight = 0

    // Current frame orientation in degrees. 0, 90, 180, 270.
    private var frameRotation = 0

    // Dimensions of the last frame with all rotations etc taken into account. For a 640x480 frame that
    // is intended to be rotated by 90 degrees, these dimensions would be 480x640.
    private var rotatedFrameWidth = 0
    private var rotatedFrameHeight = 0

    /**
     * Set by pauseVideo or setFpsReduction(0); cleared by disableFpsReduction or any nonzero fps.
     */
    private var isRenderingPaused = false
    /**
     * Makes onFirstFrameRendered fire once per init/release cycle.
     */
    private var isFirstFrameRendered = false

    /**
     * Bound to the main looper so updateSurfaceSize runs on the UI thread.
     */
    private var mainHandler: WeakHandler

    init {
        val looper = Looper.getMainLooper()
        mainHandler = WeakHandler(looper)
        // Becomes the entry name plus ": ", or empty when the id cannot be resolved.
        val resourceName = getResourceName()
        eglRenderer = EglRenderer(resourceName)
        // Registers for SurfaceTexture callbacks, which create and release the EGL surface.
        surfaceTextureListener = this
    }

    /**
     * Fits content of the given aspect inside the view, centred, by scaling the TextureView
     * transform. For example, view 1080x1920 and video 480x640 give aspect 1.333; 1080*1.333=1440
     * is less than 1920, so the result is 1080x1440 with yoff 240.
     */
    private fun adjustAspectRatio(videoWidth: Int, videoHeight: Int) {
        val viewWidth = width
        val viewHeight = height

        val aspectRatio = videoHeight.toDouble() / videoWidth
        val newWidth: Int
        val newHeight = if (viewHeight > (viewWidth * aspectRatio).toInt()) {
            // limited by narrow width; restrict height
            newWidth = viewWidth
            (viewWidth * aspectRatio).toInt()
        } else {
            // limited by short height; restrict width
            newWidth = (viewHeight / aspectRatio).toInt()
            viewHeight
        }
        val xoff = (viewWidth - newWidth) / 2
        val yoff = (viewHeight - newHeight) / 2
        logMessage(
            "video=$videoWidth x $videoHeight view=$viewWidth x $viewHeight newView=$newWidth x $newHeight" +
                    "off=$xoff x $yoff"
        )

        val txform = Matrix()
        getTransform(txform)
        // Scale is set before the translation is appended, so the offsets stay in view pixels and
        // are not scaled.
        txform.setScale(newWidth / viewWidth.toFloat(),
            newHeight / viewHeight.toFloat())

        txform.postTranslate(xoff.toFloat(), yoff.toFloat())
        setTransform(txform)
    }

    private fun getResourceName(): String {
        return try {
            resources.getResourceEntryName(id) + ": "
        } catch (e: Resources.NotFoundException) {
            ""
        }
    }

    private fun logMessage(message: String) {
        // Nothing is logged when no logger is set.
        PrivatorCoreAV.logger?.debug(32, message = "$TAG\n$message")
    }

    /**
     * Public methods.
     */
    override fun init(sharedContext: EglBase.Context, rendererEvents: RendererFrameEvents) {
        // Uses the plain EGL config and a new GlRectDrawer.
        init(sharedContext, rendererEvents, EglBase.CONFIG_PLAIN, GlRectDrawer())
    }

    /**
     * Reports the frame dimensions, if they have changed, and changes |surfaceWidth| and
     * |surfaceHeight| if |enableFixedSize| is true.
     */
    private fun updateFrameDimensionsAndReportEvents(frame: VideoFrame) {
        // While paused, size changes are not recorded; the first frame after resuming that differs
        // from the stored values gets reported.
        if (isRenderingPaused || rendererEvents == null) return
        if (rotatedFrameWidth != frame.rotatedWidth
            || rotatedFrameHeight != frame.rotatedHeight
            || frameRotation != frame.rotation
        ) {
            synchronized(layoutLock) {
                rotatedFrameWidth = frame.rotatedWidth
                rotatedFrameHeight = frame.rotatedHeight
                frameRotation = frame.rotation
            }
            logMessage("Reporting frame resolution changed to ${frame.rotatedWidth}x${frame.rotatedHeight} with rotation ${frame.rotation}")
            rendererEvents?.onFrameResolutionChanged(frame.rotatedWidth, frame.rotatedHeight, frame.rotation)
            // Layout calls must run on the UI thread, so the surface update is posted there.
            mainHandler.post { updateSurfaceSize() }
        }
    }

    private fun updateSurfaceSize() {
        if (isRenderingPaused) return
        // Fixed-size mode crops the frame to the view's aspect ratio and needs every dimension to
        // be nonzero.
        if (enableFixedSize && rotatedFrameWidth != 0 && rotatedFrameHeight != 0 && width != 0 && height != 0) {
            val layoutAspectRatio = width.toFloat() / height
            val frameAspectRatio = rotatedFrameWidth / rotatedFrameHeight.toFloat()
            val drawnFrameWidth: Int
            val drawnFrameHeight: Int
            // For example, view 1000x500 (2.0) and frame 640x480 (1.333): the frame is not wider,
            // so the drawn size is 640x320.
            if (frameAspectRatio > layoutAspectRatio) {
                drawnFrameWidth = (rotatedFrameHeight * layoutAspectRatio).toInt()
                drawnFrameHeight = rotatedFrameHeight
            } else {
                drawnFrameWidth = rotatedFrameWidth
                drawnFrameHeight = (rotatedFrameWidth / layoutAspectRatio).toInt()
            }
            // Aspect ratio of the drawn frame and the view is the same.
            val width = Math.min(width, drawnFrameWidth)
            val height = Math.min(height, drawnFrameHeight)
            logMessage(
                "updateSurfaceSize. Layout size: " +  width + "x" + height +
                    ", frame size: " + rotatedFrameWidth + "x" + rotatedFrameHeight +
                    ", requested surface size: " + width + "x" + height +
                    ", old surface size: " + surfaceWidth + "x" + surfaceHeight
            )
            // adjustAspectRatio runs only when the size actually changes.
            if (width != surfaceWidth || height != surfaceHeight) {
                surfaceWidth = width
                surfaceHeight = height
                adjustAspectRatio(width, height)
            }
        } else {
            surfaceHeight = 0
            surfaceWidth = surfaceHeight
        }
        // Always requests a layout so onMeasure re-reads the frame size.
        requestLayout()
    }

    // Sets if frames should be skipped entirely or duplicated so the frame rate is at or below
    // the given |fps|. Use fps = 0 to pause rendering completely, and fps = Float.POSITIVE_INFINITY to
    // unpause without any FPS reduction.
    override fun setFpsReduction(fps: Float) {
        // Only exactly 0 counts as paused for this view's own bookkeeping.
        isRenderingPaused = fps == 0f
        eglRenderer.setFpsReduction(fps)
    }

    override fun disableFpsReduction() {
        isRenderingPaused = false
        eglRenderer.disableFpsReduction()
    }

    override fun pauseVideo() {
        isRenderingPaused = true
        eglRenderer.pauseVideo()
    }

    // VideoSink interface.
    override fun onFrame(frame: VideoFrame) {
        // The frame is drawn before its size is checked, so the first frame at a new size is drawn
        // before the change is reported.
        eglRenderer.onFrame(frame)
        updateFrameDimensionsAndReportEvents(frame)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // While paused, layout changes are not passed to the EglRenderer.
        if (isRenderingPaused) return
        if (rotatedFrameHeight != 0 && rotatedFrameWidth != 0) {
            // Gives the EglRenderer the new view width/height ratio to match the drawn frame to.
            eglRenderer.setLayoutAspectRatio((right - left) / (bottom - top).toFloat())
            updateSurfaceSize()
        }
    }

    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        // Reading under the lock keeps width, height and rotation consistent with one frame.
        val size: Point = synchronized(layoutLock) {
            videoLayoutMeasure.measure(widthSpec, heightSpec, rotatedFrameWidth, rotatedFrameHeight)
        }
        setMeasuredDimension(size.x, size.y)
    }

    // SurfaceTextureListener interface.
    override fun onSurfaceTextureAvailable(surfaceTexture: SurfaceTexture, surfaceWidth: Int, surfaceHeight: Int) {
        // The EGL surface exists only from here on; earlier frames have nowhere to draw.
        eglRenderer.createEglSurface(surfaceTexture)
        this.surfaceHeight = surfaceHeight
        this.surfaceWidth = surfaceWidth
        updateSurfaceSize()
    }

    override fun onSurfaceTextureSizeChanged(surfaceTexture: SurfaceTexture, surfaceWidth: Int, surfaceHeight: Int) {
        this.surfaceHeight = surfaceHeight
        this.surfaceWidth = surfaceWidth
        updateSurfaceSize()
    }

    override fun onSurfaceTextureDestroyed(surfaceTexture: SurfaceTexture): Boolean {
        // Waits up to 1000 ms for the EglRenderer to release the surface; returning true lets the
        // TextureView release the SurfaceTexture.
        val completionLatch = CountDownLatch(1)
        eglRenderer.releaseEglSurface { completionLatch.countDown() }
        ThreadUtils.awaitUninterruptibly(completionLatch, 1000L)
        return true
    }

    override fun onSurfaceTextureUpdated(surfaceTexture: SurfaceTexture) {
        // Needs a recorded frame size and registered events, and must not be paused.
        if (rotatedFrameHeight == 0 || rotatedFrameWidth == 0 || isRenderingPaused || rendererEvents == null)
            return
        if (isFirstFrameRendered) return
        isFirstFrameRendered = true
        logMessage("Reporting first rendered frame.")
        rendererEvents?.onFirstFrameRendered(rotatedFrameWidth, rotatedFrameHeight, frameRotation)
    }

    override fun setMirror(mirror: Boolean) = eglRenderer.setMirror(mirror)

    override fun setEnableHardwareScaler(enable: Boolean) {
        // Recomputes the surface size immediately under the new mode.
        enableFixedSize = enable
        updateSurfaceSize()
    }

    override fun setScalingType(scalingType: RendererCommon.ScalingType) {
        // Re-measures the view with the new scaling type.
        videoLayoutMeasure.setScalingType(scalingType)
        requestLayout()
    }

    override fun clearImage() = eglRenderer.clearImage()

    /**
     * Lets a caller supply its own drawer for the listener's frame copy.
     */
    fun addFrameListener(listener: EglRenderer.FrameListener, scale: Float, drawerParam: RendererCommon.GlDrawer) =
        eglRenderer.addFrameListener(listener, scale, drawerParam)

    override fun addFrameListener(frameListener: EglRenderer.FrameListener, scale: Float) =
        eglRenderer.addFrameListener(frameListener, scale)

    override fun removeFrameListener(frameListener: EglRenderer.FrameListener) =
        eglRenderer.removeFrameListener(frameListener)

    fun init(
        sharedContext: EglBase.Context,
        rendererEvents: RendererFrameEvents,
        configAttributes: IntArray,
        drawer: RendererCommon.GlDrawer
    ) {
        // Events are stored before the EglRenderer starts, so the first frame can be reported.
        this.rendererEvents = rendererEvents
        eglRenderer.init(sharedContext, configAttributes, drawer)
    }

    /**
     * Resetting the flag lets a later init report a first frame again; nulling the events stops
     * all reporting.
     */
    override fun release() {
        eglRenderer.release()
        isFirstFrameRendered = false
        rendererEvents = null
    }

    companion object {
        private const val TAG = "TextureViewRenderer"
    }

    /**
     * Takes separate scaling types for when the frame and layout orientations match or differ.
     */
    fun setScalingType(scalingTypeMatchOrientation: RendererCommon.ScalingType, scalingTypeMismatchOrientation: RendererCommon.ScalingType) {
        videoLayoutMeasure.setScalingType(scalingTypeMatchOrientation, scalingTypeMismatchOrientation)
        requestLayout()
    }
}
