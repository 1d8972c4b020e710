/*
 * Connects a whiteboard web page running in a WebView with the call's custom-event channel. The
 * page calls `whiteboard` with JSON events, which become page scripts, state changes or
 * `Whiteboard` events, and are then passed on to the call. Events from the call are parsed in a
 * coroutine and pushed into the page as `forwardSocketMessage` scripts. Views sit in a queue:
 * `load` adds a view and binds the media queue, `unload` removes the head view and cancels that
 * binding, and every script goes to the head view on the main thread. The media binding drains
 * `whiteboard.mediaFiles` while uploading is requested and the board is Loaded.
 */
package com.calmevo.video.whiteboard

import android.annotation.SuppressLint
import android.os.Build
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.privator.communication_center.call.Call
import com.privator.communication_center.call.CustomEvent
import com.privator.communication_center.call.OnCustomEventObserver
import com.privator.communication_center.file_share.FileInfo
import com.privator.communication_center.file_share.FileTransfer
import com.privator.communication_center.file_share.Transfer
import com.privator.communication_center.file_share.upload.Uploader
import com.calmevo.video.sharedfolder.internal.toSharedFileState
import com.calmevo.video.whiteboard.internal.DefaultWhiteboard
import com.calmevo.video_networking.configuration.Configuration
import com.calmevo.video_utils.ContextRetainer
import com.calmevo.video_utils.MutableSharedStateFlow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.takeWhile
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.decodeFromJsonElement
import org.json.JSONObject
import kotlinx.coroutines.flow.MutableSharedFlow
import java.util.Queue
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * The controller that manages the whiteboard
 *
 * @property call The current call
 * @property configuration The configuration
 * @property url The url
 * @property userId The userId
 * @property whiteboard The whiteboard
 * @property scope The coroutine scope
 */
@SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
internal class WhiteboardController(
    private val call: Call,
    private val configuration: Configuration,
    private val url: String,
    private val userId: String,
    private val whiteboard: DefaultWhiteboard,
    private val scope: CoroutineScope
): OnCustomEventObserver, PrivatorJavascriptIP {

    /**
     * Collector of the current media-queue binding; `bindMediaQueue` replaces it and `unload`
     * cancels and clears it.
     */
    private var mediaQueueJob: Job? = null

    /**
     * Fields the page sends that the classes don't declare are skipped, and encodeDefaults makes
     * WhiteboardTextData encode all four fields, nulls included.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        isLenient = true
    }

    /**
     * Uses `hostToken!!`, so building the controller throws when the call has no host token.
     */
    private val uploader: Uploader = Transfer.Whiteboard(
        Transfer.Credentials(call.hostToken!!),
        Transfer.Configuration(configuration)
    ).uploader

    /**
     * @suppress
     */
    override val eventNames: List<String> = EventNames.entries.map { it.event }

    private val whiteboardState: MutableSharedStateFlow<Whiteboard.State> = whiteboard.state

    private val whiteboardEvents: MutableSharedFlow<Whiteboard.Event> = whiteboard.events

    /**
     * Turns any WebView load error into an Unloaded.Error.Unknown state carrying a readable
     * description.
     */
    private val mWebViewClient = object: WebViewClient() {

        @Override
        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
            super.onReceivedError(view, request, error)
            // On API 23 and above this uses the error's description, then its code, then a fixed
            // text; below that it always uses the fixed text.
            val description = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                error?.description?.toString() ?: error?.errorCode?.toString() ?: "Received error from webview"
            else "Received error from webview"
            whiteboardState.value = Whiteboard.State.Unloaded.Error.Unknown(description)
        }
    }

    /**
     * Kept in insertion order: the head is the view that scripts go to and the one `unload`
     * removes. `load` and `unload` may run off the main thread.
     */
    private val whiteboardViewStack: Queue<WhiteboardView> = ConcurrentLinkedQueue()

    /**
     * Decides whether WebView calls run directly or are posted to the view.
     */
    private val isRunningOnMainThread get() = Thread.currentThread() == Looper.getMainLooper().thread

    init {
        // add the observer to the call to be notified of the events send over the call from the whiteboard
        call.addCustomEventObserver(this)
    }

    /**
     * @suppress
     */
    @JavascriptInterface
    override fun whiteboard(event: String) {
        // Called by the page through the JavaScript bridge; a malformed event makes the decode
        // throw out of this call.
        val whiteboardEvent = json.decodeFromString<WhiteboardEvent>(event)
        when (whiteboardEvent.eventName) {
            EventNames.Ready -> {
                // For example, userId u1 gives init("deprecated",{"alias":"u1"}). The early return
                // keeps Ready from reaching the call; a LoadCache request is sent in its place.
                loadUrl("javascript:init(\"deprecated\",${JsonObject(mapOf("alias" to JsonPrimitive(userId)))})")
                if (whiteboard.loadOptions.mode is Whiteboard.LoadOptions.Mode.ViewOnly) loadUrl("javascript:hideWBTools()")
                call.sendCustomEvent(WhiteboardEvent(EventNames.LoadCache, JsonObject(mapOf("sessionId" to JsonPrimitive("deprecated")))).toCustomEvent())
                return
            }
            // These two cases only set state and then fall through to the relay at the end.
            EventNames.CacheLoadError -> whiteboardState.value = Whiteboard.State.Unloaded.Error.Cache
            EventNames.CacheLoaded -> whiteboardState.value = Whiteboard.State.Loaded
            EventNames.AddText -> {
                // View-only boards drop AddText without relaying it. Otherwise the host gets an
                // Add event whose callback sends the entered text back through onEventReceived
                // under the same event name, so it reaches the page as a forwardSocketMessage.
                if (whiteboard.loadOptions.mode is Whiteboard.LoadOptions.Mode.ViewOnly) return
                scope.launch {
                    whiteboardEvents.emit(
                        (Whiteboard.Event.Text.Add { text ->
                            onEventReceived(
                                CustomEvent(whiteboardEvent.eventName.event,
                                    json.encodeToString(WhiteboardTextData(text = text)))
                            )
                        })
                    )
                }
            }
            EventNames.EditText -> {
                // EditText also needs a payload. The decoded object is reused so that pathId and
                // layerName survive; the callback only swaps in the new text, and a missing old
                // text is offered as "".
                if (whiteboard.loadOptions.mode is Whiteboard.LoadOptions.Mode.ViewOnly || whiteboardEvent.data == null) return
                val whiteboardTextData = json.decodeFromJsonElement<WhiteboardTextData>(whiteboardEvent.data!!)
                scope.launch {
                    whiteboardEvents.emit(
                        (Whiteboard.Event.Text.Edit(whiteboardTextData.oldText ?: "") { text ->
                            whiteboardTextData.text = text
                            onEventReceived(
                                CustomEvent(
                                    whiteboardEvent.eventName.event,
                                    json.encodeToString(whiteboardTextData)
                                )
                            )
                        })
                    )
                }
            }
            else -> Unit
        }
        // Reached by every case that did not return, including text events after their emission
        // has been launched.
        call.sendCustomEvent(whiteboardEvent.toCustomEvent())
    }

    /**
     * @suppress
     */
    fun load(whiteboardView: WhiteboardView) {
        // Loading the same view twice does nothing.
        if (whiteboardViewStack.contains(whiteboardView)) return
        whiteboardViewStack.add(whiteboardView)
        // Restarts the media binding even if one is already running.
        bindMediaQueue()
        if (isRunningOnMainThread) loadView(whiteboardView)
        else whiteboardView.post { loadView(whiteboardView) }
    }

    /**
     * @suppress
     */
    fun unload() {
        // Does nothing when no view is loaded.
        val whiteboardView = whiteboardViewStack.poll() ?: return
        // The call's event observer, added once at construction, stays: a board loaded again and admin show requests still get the call's events.
        // The whiteboard is removed so we have to cancel the job that listens to the media queue
        mediaQueueJob?.cancel()
        mediaQueueJob = null
        if (isRunningOnMainThread) unloadView(whiteboardView)
        else whiteboardView.post { unloadView(whiteboardView) }
    }

    /**
     * @suppress
     */
    private fun loadView(view: WhiteboardView) {
        // The bridge is registered under `namespace` on each load, but the page is reloaded only
        // when the view shows a different URL, so a view that is attached again keeps its page.
        view.addJavascriptInterface(this, namespace)
        view.webViewClient = mWebViewClient
        if (view.url == url) return
        view.loadUrl(url)
    }

    /**
     * @suppress
     */
    private fun unloadView(view: WhiteboardView) {
        view.removeCallbacks(null)
        view.removeJavascriptInterface(namespace)
    }

    /**
     * @suppress
     */
    fun bindMediaQueue(forceOpenWhiteboard: Boolean = false) {
        // Only one collector may drain the queue, so the previous one is cancelled first.
        mediaQueueJob?.cancel()
        // combine runs the block again each time either the uploading flag or the state changes;
        // the loop drains files only while both hold.
        mediaQueueJob =
            whiteboard.uploading.combine(whiteboardState) { shouldUpload, state -> shouldUpload to state }
                .onEach { (shouldUpload, state) ->
                    while (shouldUpload && state is Whiteboard.State.Loaded) {
                        // An empty queue ends the loop.
                        val sharedFile = whiteboard.mediaFiles.poll() ?: break
                        // http and https URIs go to the page as they are. JsonPrimitive quotes and
                        // escapes the URI into a JS string literal, giving
                        // forwardUploadUrl("<uri>", false ).
                        if (sharedFile.uri.scheme?.startsWith("http") == true) {
                            loadUrl("javascript:forwardUploadUrl(${JsonPrimitive(sharedFile.uri.toString())}, $forceOpenWhiteboard )")
                        } else uploader.uploads
                            .filter { upload -> upload.info.uri == sharedFile.uri }
                            .onEach { upload ->
                                sharedFile.state.value = upload.state.toSharedFileState()
                                // States before Success only update the shared file's state.
                                // Because onEach sits before takeWhile, the Success element is
                                // forwarded first and then stops the collection. The upload is
                                // added only after its collector has been launched.
                                val success = upload.state as? FileTransfer.State.Success ?: return@onEach
                                loadUrl("javascript:forwardUploadUrl(${JsonPrimitive(success.uri.toString())}, $forceOpenWhiteboard )")
                            }
                            .takeWhile { upload -> upload.state !is FileTransfer.State.Success }
                            .launchIn(scope)
                            .also { uploader.add(ContextRetainer.context, FileInfo.create(uri = sharedFile.uri, sender = userId)) }
                    }

                    // Clearing the flag triggers the combine again with false, which skips the
                    // loop.
                    if (whiteboard.mediaFiles.isEmpty())
                        whiteboard.uploading.value = false
                }
                .launchIn(scope)
    }

    /**
     * @suppress
     */
    override fun onEventReceived(event: CustomEvent, success: (Any?) -> Unit, error: (Any?, Any?) -> Unit) = onEventReceived(event)

    /**
     * @suppress
     */
    fun onEventReceived(event: CustomEvent) {
        // A parse failure (the data is not a JSON object, or a required userAlias is missing)
        // drops the whole event, page forward included. The success and error callbacks of the
        // overriding method are never called.
        scope.launch {
            // An admin or raster event whose data is not the expected JSON object is ignored.
            val forward = runCatching { when (event.eventName) {
                // Admin open and close events become Show or Hide requests for the alias and are
                // not forwarded to the page.
                EventNames.AdminOpen.event -> {
                    val data = JSONObject(event.data.toString())
                    val alias = data.getString("userAlias")
                    whiteboardEvents.emit(Whiteboard.Event.Request.Show(alias))
                    false
                }
                EventNames.AdminClose.event -> {
                    val data = JSONObject(event.data.toString())
                    val alias = data.getString("userAlias")
                    whiteboardEvents.emit(Whiteboard.Event.Request.Hide(alias))
                    false
                }
                // Raster events always go to the page. For example,
                // {"isLiveEditing":true,"userAlias":"u1"} also emits Show("u1"), while a missing
                // or false isLiveEditing only forwards.
                EventNames.Raster.event -> {
                    val data = JSONObject(event.data.toString())
                    val shouldForward = data.optBoolean("isLiveEditing", false)
                    if(shouldForward){
                        val alias = data.getString("userAlias")
                        whiteboardEvents.emit(Whiteboard.Event.Request.Show(alias))
                    }
                    true
                }
                else -> true
            } }.getOrElse { return@launch }
            if(forward) {
                // The event name is quoted with JsonPrimitive, and the data is embedded through
                // jsonLiteral.
                loadUrl("javascript:forwardSocketMessage(${JsonPrimitive(event.eventName)}, ${jsonLiteral(event.data)} )")
            }
        }
    }

    /**
     * If the data's text parses and passes isStrictJson, it is written back as JSON. Otherwise the
     * whole text is written as one quoted JSON string, so the script always receives a valid JS
     * literal.
     */
    private fun jsonLiteral(data: Any?): String =
        runCatching { json.parseToJsonElement(data.toString()).also { require(isStrictJson(it)) } }
            .getOrElse { JsonPrimitive(data.toString()) }
            .toString()

    /**
     * Strict JSON number grammar: -0.5e3 matches, while 01 and 1. do not.
     */
    private val jsonNumber = Regex("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?")

    /**
     * Recursively checks that every primitive is a string, null, true, false or a strict number.
     * Object keys need no check, because toString writes them back quoted.
     */
    private fun isStrictJson(element: JsonElement): Boolean = when (element) {
        is JsonObject -> element.values.all { isStrictJson(it) }
        is JsonArray -> element.all { isStrictJson(it) }
        is JsonPrimitive -> element.isString || element is JsonNull ||
            element.content == "true" || element.content == "false" || jsonNumber.matches(element.content)
    }

    /**
     * @suppress
     */
    private fun loadUrl(script: String) {
        // Scripts go only to the head view, and are dropped when no view is loaded.
        whiteboardViewStack.firstOrNull()?.run {
            if (isRunningOnMainThread) loadUrl(script)
            else post { loadUrl(script) }
        }
    }

    /**
     * @suppress
     */
    @Serializable
    class WhiteboardTextData(
        var pathId: String? = null,
        var layerName: String? = null,
        var oldText: String? = null,
        var text: String? = null
    )

}
