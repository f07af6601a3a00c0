/*
 * Exercises the handler's scan paths under Robolectric. It finishes the scanner activity with a
 * result and a logged page count, sends a request to the scanner service and completes a task, and
 * routes a connection status either to pending work or to a failure listener. It also clears the
 * cache only while Play services is reported available, and copies file and content URIs into the
 * cache. PlayServices holds process-wide state, so resetPlayServices must run before each test
 * that compares its recorded requests.
 */
package unnamed

import android.content.ContentProvider
import android.content.ContentValues
import android.net.Uri
import android.os.ParcelFileDescriptor
import com.google.mlkit.vision.documentscanner.internal.GmsDocumentScanningDelegateActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ScannerTest {
    private val context = RuntimeEnvironment.getApplication()

    /** Serves files by path under the authority "test.files". */
    class FilesProvider : ContentProvider() {
        override fun onCreate() = true
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(File(uri.path!!), ParcelFileDescriptor.MODE_READ_ONLY)
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
        override fun getType(uri: Uri) = null
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    /**
     * Without this reset, a test that marks Play services unavailable or leaves recorded requests
     * would change what later tests see.
     */
    @Before
    fun resetPlayServices() {
        PlayServices.available = true
        PlayServices.requests.clear()
    }

    /**
     * Each call returns an already finishing activity, so callers can read its result code, result
     * intent and log line.
     */
    private fun scan(result: ScanResult?): GmsDocumentScanningDelegateActivity {
        val activity = Robolectric.buildActivity(GmsDocumentScanningDelegateActivity::class.java).setup().get()
        PlatformChannelHandler(3, activity).deliverResult(result)
        assertTrue(activity.isFinishing)
        return activity
    }

    @Test
    fun deliverResultEndsTheScanWithItsPageCount() {
        val page = Uri.parse("file:///scan/1.jpg")
        // With a page list present, the logged count is its size (3), not the PDF's 5; the later
        // scan with null pages logs the PDF's 5 instead.
        val result = ScanResult(listOf(page, page, page), ScanPdf(Uri.parse("file:///scan.pdf"), 5))
        val done = shadowOf(scan(result))
        // -1 is Activity.RESULT_OK, and the same result object comes back under
        // extra_scanning_result.
        assertEquals(-1, done.resultCode)
        @Suppress("DEPRECATION")
        assertEquals(result, done.resultIntent.getParcelableExtra<ScanResult>("extra_scanning_result"))
        scan(ScanResult(null, ScanPdf(Uri.parse("file:///scan.pdf"), 5)))
        // A null result finishes with RESULT_CANCELED (0) and is logged as CANCELLED with 0 pages.
        assertEquals(0, shadowOf(scan(null)).resultCode)
        // One log line per scan, in delivery order, so the list matches the three scans above.
        val logs = ShadowLog.getLogsForTag("DocumentScanning").map { it.msg }
        assertEquals(listOf("Scan ended: NO_ERROR, 3 pages", "Scan ended: NO_ERROR, 5 pages", "Scan ended: CANCELLED, 0 pages"), logs)
    }

    @Test
    fun acceptSendsTheRequestAndCompletesTheTask() {
        val completer = TaskCompleter()
        // The scanner service records the request's package name, and a null request is recorded
        // as null because its presence flag reads zero.
        PlatformChannelHandler(1, ParcelableRequest("org.example.app")).accept(ServiceClient(), completer)
        PlatformChannelHandler(1, null).accept(ServiceClient(), TaskCompleter())
        assertEquals(listOf("org.example.app", null), PlayServices.requests)
        // getNow returns the default only while the task is pending, so null shows that accept
        // completed it with a null value.
        assertNull(completer.task.getNow("pending"))
    }

    @Test
    fun onErrorRunsTheWorkOrReportsTheFailedConnection() {
        val client = ServiceClient()
        var ran = false
        client.w = Runnable { ran = true }
        val failures = ArrayList<Int>()
        client.o = KindedAdapter(0, object : FailedListener {
            override fun onConnectionFailed(status: ConnectionStatus) {
                failures.add(status.code)
            }
        })
        // A non-zero status (4) goes to the failure listener inside o, and the Runnable in w is
        // not run.
        PlatformChannelHandler(0, client).onError(ConnectionStatus(4))
        assertEquals(listOf(4), failures)
        assertTrue(!ran)
        // Status 0 runs the Runnable in w instead.
        PlatformChannelHandler(0, client).onError(ConnectionStatus(0))
        assertTrue(ran)
    }

    @Test
    fun clearCacheReachesTheScannerServiceWhenPlayServicesIsThere() {
        val handler = PlatformChannelHandler(0, context)
        // The non-null package name reaches the scanner service once; the null call records
        // nothing.
        handler.clearCache("org.example.app")
        handler.clearCache(null)
        assertEquals(listOf("org.example.app"), PlayServices.requests)
        // Once unavailable, the connection reports status 1 and no request is sent, so the list
        // stays unchanged.
        PlayServices.available = false
        handler.clearCache("org.example.other")
        assertEquals(listOf("org.example.app"), PlayServices.requests)
    }

    @Test
    fun copyToLocalFileCopiesFileAndContentUris() {
        val source = File(context.filesDir, "page.jpg")
        source.writeText("page bytes")
        Robolectric.setupContentProvider(FilesProvider::class.java, "test.files")
        val handler = PlatformChannelHandler(0, context)
        for (uri in listOf(Uri.fromFile(source), Uri.parse("content://test.files" + source.path))) {
            // Copies land in the cache subfolder mlkit_docscan_ui_client with a name that only
            // ends in the given suffix.
            val copy = File(handler.copyToLocalFile(uri, "scan.jpg")!!.path!!)
            assertEquals(File(context.cacheDir, "mlkit_docscan_ui_client"), copy.parentFile)
            assertTrue(copy.name.endsWith("scan.jpg"))
            assertEquals("page bytes", copy.readText())
        }
        // A missing file and a null URI both yield null rather than throwing.
        assertNull(handler.copyToLocalFile(Uri.fromFile(File(context.filesDir, "missing.jpg")), "scan.jpg"))
        assertNull(handler.copyToLocalFile(null, "scan.jpg"))
    }
}
