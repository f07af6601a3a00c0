/*
 * The document scanner's side: its result, its requests to the Play services scanner service over
 * Binder, the tasks that those requests complete, and the streams of the files it copies.
 */
package unnamed

import android.content.Context
import android.net.Uri
import android.os.IBinder
import android.os.Parcel
import android.os.ParcelFileDescriptor
import android.os.Parcelable
import com.google.android.gms.common.internal.a
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.CompletableFuture

enum class ScanStatus { NO_ERROR, CANCELLED }

class ScanPdf(@JvmField val uri: Uri, @JvmField val pageCount: Int)

/** The pages of a scan, the PDF of it, or both; an Intent extra carries it to the caller. */
class ScanResult(@JvmField val pages: List<Uri>?, @JvmField val pdf: ScanPdf?) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeTypedList(pages)
        dest.writeTypedObject(pdf?.uri, flags)
        dest.writeInt(pdf?.pageCount ?: 0)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ScanResult> {
            override fun createFromParcel(source: Parcel): ScanResult {
                val pages = source.createTypedArrayList(Uri.CREATOR)
                val pdfUri = source.readTypedObject(Uri.CREATOR)
                val pageCount = source.readInt()
                return ScanResult(pages, pdfUri?.let { ScanPdf(it, pageCount) })
            }

            override fun newArray(size: Int) = arrayOfNulls<ScanResult>(size)
        }
    }
}

/** The scanner service's request: the package whose files it is about. */
class ParcelableRequest(@JvmField val packageName: String) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(packageName)
    }
}

open class BinderProxy(@JvmField val remote: IBinder, @JvmField val descriptor: String)

class ScannerService(remote: IBinder) : BinderProxy(remote, DESCRIPTOR) {
    companion object {
        const val DESCRIPTOR = "unnamed.IDocumentScannerService"
    }
}

/** The Play services client whose connected service is the scanner service. */
class ServiceClient : a() {
    override fun q() = ScannerService(PlayServices.scannerService)
}

class Task : CompletableFuture<Any?>() {
    fun setResult(value: Any?) {
        complete(value)
    }

    fun setException(e: Exception) {
        completeExceptionally(e)
    }
}

class TaskCompleter {
    @JvmField
    val task = Task()
}

object TaskAwaiter {
    /** The task's result; ExecutionException when it failed. */
    @JvmStatic
    fun await(task: Task): Any? = task.get()
}

class ConnectionStatus(@JvmField val code: Int)

enum class ApiOptions { DEFAULT }

enum class ApiSettings { DEFAULT }

class Feature(@JvmField val name: String, @JvmField val version: Long)

object ScanFeatures {
    @JvmField
    val CACHE_CLEANUP = Feature("docscan_cache_cleanup", 1)
}

class RemoteCall(
    @JvmField val execution: RemoteInvocation,
    @JvmField val features: Array<Feature>,
    @JvmField val autoResolve: Boolean,
    @JvmField val methodKey: Int
)

class CallBuilder {
    var autoResolve = false
    var methodKey = 0
    var features = arrayOf<Feature>()
    var execution: RemoteInvocation? = null

    fun build() = RemoteCall(execution!!, features, autoResolve, methodKey)
}

/** Sends a ParcelableRequest for packageName to the connected scanner service. */
class PackageCall(private val packageName: String, private val kind: Int) : RemoteInvocation {
    override fun accept(clientObject: Any?, completionObject: Any?) =
        PlatformChannelHandler(kind, ParcelableRequest(packageName)).accept(clientObject, completionObject)
}

/** Runs calls on the Play services scanner API once connected; a failed connection fails the call's task. */
class ScannerApiClient(
    private val context: Context,
    private val api: String,
    private val options: ApiOptions,
    private val settings: ApiSettings
) : FailedListener {
    private var completer: TaskCompleter? = null

    fun doCall(kind: Int, call: RemoteCall): Task {
        val completer = TaskCompleter()
        this.completer = completer
        val client = ServiceClient()
        client.w = Runnable { call.execution.accept(client, completer) }
        client.o = KindedAdapter(kind, this)
        PlayServices.connect(PlatformChannelHandler(kind, client))
        return completer.task
    }

    override fun onConnectionFailed(status: ConnectionStatus) {
        completer?.task?.setException(IllegalStateException("Play services connection failed: ${status.code}"))
    }

    companion object {
        const val API = "DocumentScanner.API"
    }
}

enum class OpenMode { DIRECT, CHECKED }

object UriStreams {
    /** DIRECT opens the uri's stream, CHECKED its file descriptor; IOException when it can't. */
    @JvmStatic
    fun open(context: Context, uri: Uri, mode: OpenMode): InputStream = when (mode) {
        OpenMode.DIRECT -> context.contentResolver.openInputStream(uri)
        OpenMode.CHECKED -> context.contentResolver.openFileDescriptor(uri, "r")
            ?.let { ParcelFileDescriptor.AutoCloseInputStream(it) }
    } ?: throw IOException("Can't open $uri")
}
