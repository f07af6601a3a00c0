/*
 * Drives the activity's text channels through its messenger. Process-text calls are answered with
 * the binary codec on flutter/spellcheck and flutter/platform_views_2, and as JSON on
 * flutter/scribe. Cursor names are mapped on a host view, and views are disposed on a controller.
 * addTranslator must run before the text queries, since otherwise the package manager resolves no
 * ACTION_PROCESS_TEXT activity.
 */
package unnamed

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.view.PointerIcon
import android.view.View
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TextChannelsTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun addTranslator() {
        val info = ResolveInfo()
        info.activityInfo = ActivityInfo().apply { packageName = "org.example.translate"; name = "org.example.Translate" }
        // This label is what queryTextActions maps the activity's class name to.
        info.nonLocalizedLabel = "Translate"
        shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain"), info)
    }

    @Test
    fun processTextRoundTripOnTheBinaryChannel() {
        addTranslator()
        val messenger = activity.messenger
        // The answer is a one-element list holding a map from activity class name to label.
        assertEquals(listOf(mapOf("org.example.Translate" to "Translate")),
            messenger.call("flutter/spellcheck", BinaryCodec.INSTANCE, "ProcessText.queryTextActions"))

        var answer: Any? = "none"
        // processTextAction starts the matching activity for a result and holds the reply until
        // that result arrives, so answer keeps its sentinel until receiveResult.
        messenger.send("flutter/spellcheck",
            BinaryCodec.INSTANCE.encode(arrayListOf("ProcessText.processTextAction", arrayListOf("org.example.Translate", "bonjour", false)))
        ) { answer = BinaryCodec.INSTANCE.decode(it!!) }
        val started = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals("bonjour", started.getStringExtra(Intent.EXTRA_PROCESS_TEXT))
        assertEquals("none", answer)
        // RESULT_OK with EXTRA_PROCESS_TEXT completes the held reply with a list holding the
        // returned text.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, Intent().putExtra(Intent.EXTRA_PROCESS_TEXT, "hello"))
        assertEquals(listOf("hello"), answer)

        // An unknown activity name answers with an error envelope whose first element is the
        // string error.
        assertEquals("error", messenger.call("flutter/platform_views_2", BinaryCodec.INSTANCE,
            "ProcessText.processTextAction", arrayListOf("org.example.Missing", "text", true))!![0])
    }

    @Test
    fun scribeChannelServesTextProcessingAsJson() {
        addTranslator()
        val actions = activity.messenger.call("flutter/scribe", JsonCodec.INSTANCE, "ProcessText.queryTextActions")!![0]
        assertEquals("Translate", (actions as JSONObject).getString("org.example.Translate"))
        // Scribe.isFeatureAvailable decodes to null on this channel.
        assertNull(activity.messenger.call("flutter/scribe", JsonCodec.INSTANCE, "Scribe.isFeatureAvailable"))
    }

    @Test
    fun setCursorSetsTheMappedSystemIcon() {
        val view = HostView(activity)
        val handler = PlatformChannelHandler(3, PairHolder(view))
        // The resize names map to system pointer types 1016 and 1017, while an unknown name like
        // spin and a null name both fall back to 1000.
        for ((name, type) in listOf("resizeDownLeft" to 1016, "resizeUpLeft" to 1017, "spin" to 1000, null to 1000)) {
            handler.setCursor(name)
            assertEquals(PointerIcon.getSystemIcon(activity, type), view.pointerIcon)
        }
    }

    @Test
    fun disposeViewDropsThePendingEntryAndRaisesForAKnownView() {
        val controller = ViewController()
        controller.pendingViews.put(1, "pending")
        controller.views.put(3, View(activity))
        val handler = PlatformChannelHandler(4, controller)
        // Disposing a pending id removes its pending entry, an unknown id (2) is ignored, and an
        // id already in views throws IllegalStateException.
        handler.disposeView(1)
        assertNull(controller.pendingViews.get(1))
        handler.disposeView(2)
        try {
            handler.disposeView(3)
            throw AssertionError("a known view was disposed")
        } catch (expected: IllegalStateException) {
        }
    }
}
