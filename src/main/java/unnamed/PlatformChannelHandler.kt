/*
 * Dispatches each callback on the integer kind chosen at construction and casts target to whatever
 * that kind needs, so one class serves many unrelated interfaces. The Messenger constructor
 * registers a method-call channel for scribe, spellcheck or platform views, whose KindedAdapter
 * handler forwards calls back to this object. handleMethodCall then routes platform, localization
 * and text-processing calls by method name and replies through the CallResult. Other members
 * bridge a document scanner activity and its service binder, clear a package cache, copy scanned
 * files into the cache directory, trim an events table and map cursor names to system pointer
 * icons. A member may only be called on an instance whose target has the type it casts to, or a
 * ClassCastException is thrown.
 */
package unnamed

import android.app.Activity
import android.app.ActivityManager
import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Build
import android.os.IBinder
import android.os.Parcel
import android.os.SystemClock
import android.util.Log
import android.view.PointerIcon
import android.view.SoundEffectConstants
import android.view.View
import com.google.mlkit.vision.documentscanner.internal.GmsDocumentScanningDelegateActivity
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutionException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

// What each member does depends on kind; target holds the state for that kind.
class PlatformChannelHandler : ResultListener, ConnectionReportCallback, ComponentFactory, SuspendingSource,
    FailureListener, CallHandler, ValueSupplier, RemoteInvocation, CriticalWork, ChannelDelegate {
    /**
     * Selects the behaviour of every overridden member; it is fixed once a constructor has run.
     */
    @JvmField
    val kind: Int
    /**
     * Holds the per-kind state, such as an AtomicBoolean for kind 1, a FactoryChain for kind 0 or
     * a PairHolder for kind 6, and is cast on every use.
     */
    @JvmField
    var target: Any? = null

    /**
     * Registers exactly one channel on the messenger: kind 19 uses flutter/scribe with the JSON
     * codec, kind 21 uses flutter/spellcheck and every other value uses flutter/platform_views_2,
     * both with the binary codec.
     */
    constructor(messenger: Messenger, kind: Int) {
        this.kind = kind
        when (kind) {
            19 -> {
                // Each adapter gets its own kind and a reference back to this object, so incoming
                // calls on the channel are routed to the members of this handler.
                val adapter = KindedAdapter(21, this)
                val channel = CallChannel(messenger, "flutter/scribe", JsonCodec.INSTANCE)
                channel.setHandler(adapter)
            }
            21 -> {
                val adapter = KindedAdapter(23, this)
                val channel = CallChannel(messenger, "flutter/spellcheck", BinaryCodec.INSTANCE)
                channel.setHandler(adapter)
            }
            else -> {
                val adapter = KindedAdapter(16, this)
                CallChannel(messenger, "flutter/platform_views_2", BinaryCodec.INSTANCE).setHandler(adapter)
            }
        }
    }

    /**
     * Generic form used by most kinds; target is stored exactly as given and is only checked when
     * a member casts it.
     */
    constructor(kind: Int, target: Any?) {
        this.kind = kind
        this.target = target
    }

    /**
     * Kind 1 keeps its flag in an AtomicBoolean so the value can be read and changed from several
     * threads.
     */
    constructor(flag: Boolean) {
        kind = 1
        target = AtomicBoolean(flag)
    }

    constructor(options: ListenerOptions) {
        kind = 12
        // A copy-on-write list lets it be iterated while other threads add or remove entries.
        this.target = CopyOnWriteArrayList<Any>()
    }

    /**
     * Kind 0 builds a FactoryChain whose first entry is always IndexedFactory.DEFAULT and whose
     * second is either the reflected descriptor factory or sharedInstance.
     */
    constructor() {
        kind = 0
        var factory: InfoFactory
        // Prefer the descriptor-based factory when it is on the classpath.
        try {
            factory = Class.forName("androidx.datastore.preferences.protobuf.DescriptorMessageInfoFactory")
                .getDeclaredMethod("getInstance").invoke(null) as InfoFactory
        } catch (e: Exception) {
            // Any failure during the reflective lookup, whether the class is absent, the method is
            // missing or the cast fails, falls back to the shared factory, so construction itself
            // never throws.
            factory = sharedInstance
        }
        val factories = arrayOf<InfoFactory>(IndexedFactory.DEFAULT, factory)
        val chain = FactoryChain()
        chain.factories = factories
        target = chain
    }

    constructor(config: SourceConfig) {
        kind = 6
        target = PairHolder(config)
    }

    /**
     * Kind 7 resends a pending request, kind 8 forwards a map result, and every other kind treats
     * target as the scanner activity and ends it with the result.
     */
    override fun deliverResult(value: Any?) {
        when (kind) {
            7 -> {
                val request = this.target as PendingRequest
                val client = request.client
                val listener = request.listener
                // Passes the request's own failure listener along with true so the client can
                // report back through it.
                client.send(listener, true)
            }
            8 -> (this.target as ServiceHolder).relay.receiver.receive(value as Map<*, *>)
            else -> {
                val activity = this.target as GmsDocumentScanningDelegateActivity
                // A null value means the scan produced nothing and is handled as a cancellation in
                // the branch below.
                val scanResult = value as ScanResult?
                var count = 0
                if (scanResult != null) {
                    val intent = Intent()
                    intent.putExtra("extra_scanning_result", scanResult)
                    // The caller receives the intent that carries the scan result.
                    activity.setResult(Activity.RESULT_OK, intent)
                    val pages = scanResult.pages
                    val pdf = scanResult.pdf
                    // The page count comes from the page list when there is one, otherwise from
                    // the PDF. For example, 3 pages gives a count of 3, and a result with neither
                    // gives 0.
                    if (pages != null) {
                        count = pages.size
                    } else if (pdf != null) {
                        count = pdf.pageCount
                    }
                    activity.i(ScanStatus.NO_ERROR, count)
                    activity.finish()
                } else {
                    // The activity is told about the cancellation before it finishes.
                    activity.setResult(Activity.RESULT_CANCELED)
                    activity.i(ScanStatus.CANCELLED, 0)
                    activity.finish()
                }
            }
        }
    }

    /**
     * Sends the request to the scanner service over Binder and then completes the caller's task
     * with a null result.
     */
    override fun accept(clientObject: Any?, completionObject: Any?) {
        val client = clientObject as ServiceClient
        val completer = completionObject as TaskCompleter
        val service = client.q()
        val request = this.target as ParcelableRequest?
        val parcel = Parcel.obtain()
        // The interface token must come first so the receiving stub accepts the transaction.
        parcel.writeInterfaceToken(service.descriptor)
        // Writes a presence flag before the request: 0 alone for null, or 1 followed by the
        // parcelled request, which the other side reads in the same order.
        if (request == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            request.writeToParcel(parcel, 0)
        }
        try {
            // Transaction code 1, sent one-way, so no reply parcel is
            // passed and the call does not wait for the service.
            service.remote.transact(1, parcel, null, IBinder.FLAG_ONEWAY)
        } finally {
            // The parcel is recycled even if transact throws; in that case the task below is never
            // completed.
            parcel.recycle()
        }
        completer.task.setResult(null)
    }

    /**
     * A status code of 0 is handled as success and goes to the client's own handler; any other
     * code is passed to the registered failed-connection listener, if there is one.
     */
    override fun onError(status: ConnectionStatus) {
        val client = this.target as com.google.android.gms.common.internal.a
        if (status.code == 0) {
            client.l(null, client.w)
            return
        }
        val adapter = client.o
        if (adapter != null) {
            (adapter.target as FailedListener).onConnectionFailed(status)
        }
    }

    /**
     * Looks up the pointer icon type for a cursor name and sets it on the view held in the
     * PairHolder.
     */
    fun setCursor(cursor: String?) {
        val view = (target as PairHolder).data as PointerIconTarget
        // Maps cursor kinds to Android system pointer icon types.
        if (PairHolder.cursorTypes == null) {
            // The table is built once and stored in the static PairHolder.cursorTypes, so every
            // instance after the first reuses it.
            val types = HashMap<String, Int>(0)
            // Several names share one icon type. For example, move and allScroll both map to 1013,
            // and resizeLeft, resizeRight and resizeColumn all map to 1014.
            types.put("alias", 1010)
            types.put("allScroll", 1013)
            types.put("basic", 1000)
            types.put("cell", 1006)
            types.put("click", 1002)
            types.put("contextMenu", 1001)
            types.put("copy", 1011)
            types.put("forbidden", 1012)
            types.put("grab", 1020)
            types.put("grabbing", 1021)
            types.put("help", 1003)
            types.put("move", 1013)
            types.put("none", 0)
            types.put("noDrop", 1012)
            types.put("precise", 1007)
            types.put("text", 1008)
            types.put("resizeColumn", 1014)
            types.put("resizeDown", 1015)
            types.put("resizeDownLeft", 1016)
            types.put("resizeDownRight", 1017)
            types.put("resizeLeft", 1014)
            types.put("resizeLeftRight", 1014)
            types.put("resizeRight", 1014)
            types.put("resizeRow", 1015)
            types.put("resizeUp", 1015)
            types.put("resizeUpDown", 1015)
            types.put("resizeUpLeft", 1017)
            types.put("resizeUpRight", 1016)
            types.put("resizeUpLeftDownRight", 1017)
            types.put("resizeUpRightDownLeft", 1016)
            types.put("verticalText", 1009)
            types.put("wait", 1004)
            types.put("zoomIn", 1018)
            types.put("zoomOut", 1019)
            PairHolder.cursorTypes = types
        }
        // A null or unknown cursor name falls back to 1000, the same value as "basic".
        val type = PairHolder.cursorTypes.getOrDefault(cursor, 1000)
        view.setPointerIcon(PointerIcon.getSystemIcon((view as HostView).getContext(), type))
    }

    override fun create(lookup: ComponentLookup): Any? {
        // Returns the stored target unchanged, so every lookup gets the same object.
        return target
    }

    /**
     * Drops any pending entry for the id first, so the pending entry is removed even when the view
     * itself is unknown.
     */
    fun disposeView(id: Int) {
        val controller = this.target as ViewController
        controller.pendingViews.remove(id)
        if (controller.views.get(id) == null) {
            // An unknown id is only logged; the method returns without touching any other state.
            Log.e("PlatformViewsController2", "Disposing unknown platform view with id: $id")
            return
        }
        Failures.raise()
    }

    override fun get(): Any {
        // The context comes from the KindedAdapter stored as target; a new ServiceHolder is built
        // on every call.
        val context = (target as KindedAdapter).target as Context
        return ServiceHolder(context, TimeSource(), CountLimit(10), 5, false)
    }

    /**
     * Dispatches on kind: 11 serves localization, 14 serves the platform channel and every other
     * kind serves text processing. Each branch handles calls only while its delegate is attached.
     */
    override fun handleMethodCall(call: PairHolder, result: CallResult) {
        when (kind) {
            11 -> {
                val holder = this.target as PairHolder
                if ((holder.extra as PluginDelegate?) != null) {
                    // Only getStringResource is supported; every other method name is answered
                    // with notImplemented.
                    if ((call.extra as String) == "Localization.getStringResource") {
                        val args = call.data as JSONObject
                        try {
                            val key: String = args.getString("key")
                            val hasLocale: Boolean = args.has("locale")
                            // The locale is optional; without a "locale" key, null is passed and
                            // the delegate chooses its own locale.
                            val locale: String? = if (hasLocale) args.getString("locale") else null
                            result.success((holder.extra as PluginDelegate).getStringResource(key, locale))
                        } catch (e: JSONException) {
                            // A missing "key" or a key of the wrong type raises JSONException,
                            // which is reported as an error instead of crashing the channel.
                            result.error("error", e.message, null)
                        }
                    } else {
                        result.notImplemented()
                    }
                }
            }
            14 -> {
                val channel = target as ChannelState
                if ((channel.delegate as PluginDelegate?) != null) {
                    val method: String = call.extra as String
                    val arguments = call.data
                    try {
                        when (method) {
                            "SystemNavigator.setFrameworkHandlesBack" -> {
                                // The argument must be a Boolean; a backHandler of null makes the
                                // call a no-op that still succeeds.
                                val handlesBack = arguments as Boolean
                                val backHandler =
                                    (channel.delegate as PluginDelegate).platform.backHandler
                                backHandler?.setFrameworkHandlesBack(handlesBack)
                                result.success(null)
                            }

                            "Share.invoke" -> {
                                val text = arguments as String?
                                val platform = (channel.delegate as PluginDelegate).platform
                                platform
                                    .activity
                                    .startActivity(Intent.createChooser(Intent().apply {
                                        // Wraps the text in a plain-text ACTION_SEND intent inside
                                        // a chooser, so the user picks the target app. A null text
                                        // is still sent as the extra.
                                        action = Intent.ACTION_SEND
                                        type = "text/plain"
                                        putExtra(Intent.EXTRA_TEXT, text)
                                    }, null))
                                result.success(null)
                            }

                            "SystemNavigator.pop" -> {
                                val activity: Activity =
                                    (channel.delegate as PluginDelegate).platform.activity
                                // An activity that owns a back dispatcher gets a normal back
                                // press, so registered callbacks can intercept it; any other
                                // activity is simply finished.
                                if (activity is BackDispatcherOwner) {
                                    activity.backDispatcher().handleBack()
                                } else {
                                    activity.finish()
                                }
                                result.success(null)
                            }

                            "Clipboard.setData" -> {
                                // getString throws JSONException when "text" is absent; the outer
                                // catch turns this into a "JSON error" reply.
                                val text: String = (arguments as JSONObject).getString("text")
                                ((channel.delegate as PluginDelegate).platform
                                    .activity
                                    .getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                                    .setPrimaryClip(
                                        ClipData.newPlainText("text label?", text)
                                    )
                                result.success(null)
                            }

                            "SystemChrome.setSystemUIChangeListener" -> {
                                val platform = (channel.delegate as PluginDelegate).platform
                                val decorView: View = platform.activity.window.decorView
                                // Replaces any earlier listener on the decor view, so only the
                                // latest registration receives visibility changes.
                                decorView.setOnSystemUiVisibilityChangeListener(
                                    UiVisibilityListener(platform, decorView)
                                )
                                result.success(null)
                            }

                            "SystemChrome.setApplicationSwitcherDescription" -> try {
                                val json: JSONObject = arguments as JSONObject
                                var color: Int = json.getInt("primaryColor")
                                if (color != 0) {
                                    // Forces full opacity on a non-zero colour. For example,
                                    // 0x2196F3 becomes 0xFF2196F3, while 0 stays 0.
                                    color = color or 0xff000000.toInt()
                                }
                                val label: String = json.getString("label")
                                val activity: Activity =
                                    (channel.delegate as PluginDelegate).platform.activity
                                // Below API 28 the older TaskDescription constructor with a null
                                // icon is used; from API 28 the one that takes an icon resource
                                // id, 0 for none.
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                                    activity.setTaskDescription(ActivityManager.TaskDescription(label, null, color))
                                } else {
                                    activity.setTaskDescription(ActivityManager.TaskDescription(label, 0, color))
                                }
                                result.success(null)
                            } catch (e: JSONException) {
                                result.error("error", e.message, null)
                            }

                            "HapticFeedback.vibrate" -> try {
                                // An unknown feedback name makes FeedbackTypes throw
                                // NoSuchFieldException, which becomes an error reply.
                                val haptic: Int = FeedbackTypes.haptic(arguments as String?)
                                (channel.delegate as PluginDelegate).vibrate(haptic)
                                result.success(null)
                            } catch (e: NoSuchFieldException) {
                                result.error("error", e.message, null)
                            }

                            "SystemSound.play" -> try {
                                val sound: Int = FeedbackTypes.sound(arguments as String?)
                                val platform = (channel.delegate as PluginDelegate).platform
                                // Only sound type 1 produces a sound, played as a click.
                                // Any other known type succeeds
                                // silently.
                                if (sound == 1) {
                                    platform.activity.window.decorView
                                        .playSoundEffect(SoundEffectConstants.CLICK)
                                }
                                result.success(null)
                            } catch (e: NoSuchFieldException) {
                                result.error("error", e.message, null)
                            }

                            "SystemChrome.restoreSystemUIOverlays" -> {
                                (channel.delegate as PluginDelegate).platform.restoreOverlays()
                                result.success(null)
                            }

                            "Clipboard.hasStrings" -> {
                                var hasText = false
                                val clipboard =
                                    (channel.delegate as PluginDelegate).platform.activity
                                        .getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                if (clipboard.hasPrimaryClip()) {
                                    val primaryClipDescription: ClipDescription? = clipboard.primaryClipDescription
                                    if (primaryClipDescription != null) {
                                        hasText = primaryClipDescription.hasMimeType("text/*")
                                    }
                                }
                                val json = JSONObject()
                                json.put("value", hasText)
                                result.success(json)
                            }

                            "SystemChrome.setEnabledSystemUIMode" -> try {
                                // Both the JSON parse errors and the unknown-name errors from the
                                // parser are reported as errors with the exception's message.
                                val mode: Int = ChannelState.parseUiMode(channel, arguments as String?)
                                (channel.delegate as PluginDelegate).setUiMode(mode)
                                result.success(null)
                            } catch (e: JSONException) {
                                result.error("error", e.message, null)
                            } catch (e: NoSuchFieldException) {
                                result.error("error", e.message, null)
                            }

                            "SystemChrome.setSystemUIOverlayStyle" -> try {
                                val style: OverlayStyle = ChannelState.parseOverlayStyle(channel, arguments as JSONObject?)
                                (channel.delegate as PluginDelegate).platform.applyOverlayStyle(style)
                                result.success(null)
                            } catch (e: JSONException) {
                                result.error("error", e.message, null)
                            } catch (e: NoSuchFieldException) {
                                result.error("error", e.message, null)
                            }

                            "Clipboard.getData" -> {
                                val formatName = arguments as String?
                                val format: ClipboardFormat? = if (formatName != null) {
                                    try {
                                        ClipboardFormat.fromValue(formatName)
                                    } catch (e: NoSuchFieldException) {
                                        result.error("error", "No such clipboard content format: $formatName", null)
                                        return
                                    }
                                } else {
                                    null
                                }
                                val text: CharSequence? = (channel.delegate as PluginDelegate).getClipboardText(format)
                                // An empty clipboard is answered with success(null) instead of an
                                // object, so the caller must handle a null payload.
                                if (text != null) {
                                    val json = JSONObject()
                                    json.put("text", text)
                                    result.success(json)
                                } else {
                                    result.success(null)
                                }
                            }

                            "SystemChrome.setEnabledSystemUIOverlays" -> try {
                                val overlays: ArrayList<*> = ChannelState.parseOverlays(channel, arguments as JSONArray?)
                                (channel.delegate as PluginDelegate).setOverlays(overlays)
                                result.success(null)
                            } catch (e: JSONException) {
                                result.error("error", e.message, null)
                            } catch (e: NoSuchFieldException) {
                                result.error("error", e.message, null)
                            }

                            "SystemChrome.setPreferredOrientations" -> try {
                                // The parsed value goes straight to setRequestedOrientation, so it
                                // must be one of the ActivityInfo orientation constants.
                                val orientation: Int = ChannelState.parseOrientation(channel, arguments as JSONArray?)
                                (channel.delegate as PluginDelegate).platform.activity
                                    .setRequestedOrientation(orientation)
                                result.success(null)
                            } catch (e: JSONException) {
                                result.error("error", e.message, null)
                            } catch (e: NoSuchFieldException) {
                                result.error("error", e.message, null)
                            }

                            else -> result.notImplemented()
                        }
                    } catch (e: JSONException) {
                        // Catches JSON errors from branches that have no catch of their own and
                        // prefixes the message with "JSON error: ".
                        result.error("error", "JSON error: " + e.message, null)
                    }
                }
            }
            else -> {
                // Any kind other than 11 and 14 uses the channel delegate as a TextProcessor and
                // supports only the two ProcessText methods.
                val channel = target as ChannelState
                val processor: TextProcessor? = channel.delegate as TextProcessor?
                if (processor != null) {
                    val method = call.extra as String
                    val arguments = call.data
                    if (method != "ProcessText.processTextAction") {
                        if (method != "ProcessText.queryTextActions") {
                            result.notImplemented()
                        } else {
                            try {
                                // An IllegalStateException thrown by the processor is reported as
                                // an error instead of escaping the channel handler.
                                result.success(processor.queryActions())
                            } catch (e: IllegalStateException) {
                                result.error("error", e.message, null)
                            }
                        }
                    } else {
                        try {
                            // Expects a list of at least three items, read by position as two
                            // nullable strings and a Boolean. The processor receives the
                            // CallResult and sends the reply itself.
                            val args: ArrayList<*> = arguments as ArrayList<*>
                            val id: String? = args.get(0) as String?
                            val text: String? = args.get(1) as String?
                            val readOnly: Boolean = args.get(2) as Boolean
                            processor.processAction(id, text, readOnly, result)
                        } catch (e: IllegalStateException) {
                            result.error("error", e.message, null)
                        }
                    }
                }
            }
        }
    }

    // Returns COROUTINE_SUSPENDED while suspended, Unit once collection has finished.
    override fun collectSuspend(collector: ValueCollector, continuation: Continuation<Any?>): Any? {
        // Kind 5 wraps the collector in mode 0 and collects from a PairHolder; every other kind
        // uses mode 1 over a SuspendingSource. Both paths turn any result that is not the
        // suspension marker into Unit.
        if (kind == 5) {
            val outcome = (target as PairHolder).collectSuspend(MappingCollector(collector, 0), continuation)
            return if (outcome != COROUTINE_SUSPENDED) Unit else outcome
        } else {
            val outcome = (target as SuspendingSource).collectSuspend(MappingCollector(collector, 1), continuation)
            if (outcome == COROUTINE_SUSPENDED) {
                return outcome
            }
            return Unit
        }
    }

    /**
     * Kind 7 passes the exception to the request's listener; every other kind fails the
     * ServiceHolder's relay instead.
     */
    override fun onFailure(e: Exception) {
        when (kind) {
            7 -> (target as PendingRequest).listener.onFailure(e)
            else -> (target as ServiceHolder).relay.fail(e)
        }
    }

    /**
     * Blocks the calling thread until the remote cleanup task finishes, so it must not be called
     * on the main thread. A null package name does nothing.
     */
    fun clearCache(packageName: String?) {
        if (packageName != null) {
            try {
                val client = ScannerApiClient(
                    this.target as Context,
                    ScannerApiClient.API,
                    ApiOptions.DEFAULT,
                    ApiSettings.DEFAULT
                )
                val builder = CallBuilder()
                builder.autoResolve = true
                builder.features =
                    arrayOf<Feature>(ScanFeatures.CACHE_CLEANUP)
                builder.execution = PackageCall(packageName, 1)
                builder.methodKey = 24337
                // Interruption and task failure are only logged, and only when the "ResultHelper"
                // tag is enabled for Log.ERROR; the method never rethrows.
                TaskAwaiter.await(client.doCall(0, builder.build()))
            } catch (e: InterruptedException) {
                if (Log.isLoggable("ResultHelper", Log.ERROR))
                    Log.e("ResultHelper", "Failed to cleanup GMS Core cache", e)
            } catch (e: ExecutionException) {
                if (Log.isLoggable("ResultHelper", Log.ERROR))
                    Log.e("ResultHelper", "Failed to cleanup GMS Core cache", e)
            }
        }
    }

    override fun deleteOldEvents(): Any? {
        val store = target as EventStore
        // Rows older than the configured age are removed. For example, with now at 100000 ms and
        // maxAgeMs at 60000, every row with timestamp_ms below 40000 is deleted.
        val cutoff = store.clock.now() - store.config.maxAgeMs
        val database: SQLiteDatabase = store.database()
        // The delete runs in a transaction; if it throws before setTransactionSuccessful,
        // endTransaction in the finally block rolls it back.
        database.beginTransaction()
        return try {
            val deleted = database.delete(
                "events",
                "timestamp_ms < ?",
                arrayOf(cutoff.toString())
            )
            database.setTransactionSuccessful()
            // Returns the number of deleted rows, boxed as the Any result.
            deleted
        } finally {
            database.endTransaction()
        }
    }

    /**
     * Copies the content behind the uri into the app cache and returns a file Uri for the copy, or
     * null when uri or its scheme is null or the copy fails.
     */
    fun copyToLocalFile(uri: Uri?, filename: String?): Uri? {
        if (uri != null) {
            val scheme = uri.scheme
            if (scheme != null) {
                val context = target as Context
                val folder = File(
                    context.getCacheDir(),
                    "mlkit_docscan_ui_client"
                )
                // The return value of mkdir is not checked; if the folder cannot be created,
                // opening the output file fails and the method returns null.
                if (!folder.exists()) {
                    folder.mkdir()
                }
                val timestamp = SystemClock.elapsedRealtimeNanos()
                // The nanosecond clock prefix keeps names apart across calls. For example,
                // 123456789 and "scan.pdf" give "123456789scan.pdf"; a null filename adds the text
                // "null".
                val localFile = File(
                    folder,
                    timestamp.toString() + filename
                )
                try {
                    UriStreams.open(
                        context,
                        uri,
                        if (context.getPackageName() == "com.google.android.gms" || scheme != "content") OpenMode.DIRECT else OpenMode.CHECKED
                    ).use { fileInputStream ->
                        FileOutputStream(localFile).use { fileOutputStream ->
                            val buffer = ByteArray(1024)
                            // Copies in 1024-byte chunks until read returns -1 at end of stream;
                            // the use blocks close both streams even when an error occurs.
                            while (true) {
                                val read = fileInputStream.read(buffer)
                                if (read == -1) {
                                    break
                                }
                                fileOutputStream.write(buffer, 0, read)
                            }
                            fileOutputStream.flush()
                            return Uri.fromFile(localFile)
                        }
                    }
                } catch (e: IOException) {
                    // Any I/O error is logged only when the tag is enabled at error level, and the
                    // method falls through to return null.
                    if (Log.isLoggable("ResultHelper", Log.ERROR)) {
                        Log.e("ResultHelper", "Failed to save file to local: $uri", e)
                    }
                }
            }
        }
        return null
    }

    companion object {
        /**
         * Fallback factory for the no-argument constructor, used when the descriptor-based factory
         * cannot be loaded; one instance is shared by all handlers.
         */
        @JvmField
        val sharedInstance = IndexedFactory(1)
    }
}
