/*
 * Drives the flutter/platform and flutter/localization channels of a MainActivity under
 * Robolectric with JSON calls, then checks the reply and the window, decor view, clipboard or
 * activity state that changed. Replies are lists: [result] for success and [code, message,
 * details] for an error, or null for notImplemented.
 */
package unnamed

import android.app.ActivityManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.view.HapticFeedbackConstants
import android.view.View
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class PlatformChannelTest {
    /**
     * JUnit creates a new test instance for each test method, so every test starts from its own
     * freshly created activity.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val decor get() = activity.window.decorView

    private fun platform(method: String, args: Any? = null) =
        activity.messenger.call("flutter/platform", JsonCodec.INSTANCE, method, args)

    private fun localize(args: Any?) =
        activity.messenger.call("flutter/localization", JsonCodec.INSTANCE, "Localization.getStringResource", args)

    @Test
    fun clipboardSetsReadsAndReportsText() {
        // An empty clipboard still answers success, with a null result.
        assertEquals(listOf(null), platform("Clipboard.getData", "text/plain"))
        assertEquals(listOf(null), platform("Clipboard.setData", JSONObject().put("text", "scan 1")))
        assertEquals("scan 1", (platform("Clipboard.getData", "text/plain")!![0] as JSONObject).getString("text"))
        assertEquals(true, (platform("Clipboard.hasStrings")!![0] as JSONObject).getBoolean("value"))
        // image/png is not a ClipboardFormat value, and the reply carries the code "error".
        assertEquals("error", platform("Clipboard.getData", "image/png")!![0])
        assertTrue(platform("Clipboard.setData", JSONObject())!![1].toString().startsWith("JSON error: "))
    }

    @Test
    fun systemChromeSetsFlagsColoursOrientationAndDescription() {
        // immersiveSticky maps to HIDDEN plus IMMERSIVE_STICKY, and HIDDEN includes FULLSCREEN, so
        // both bits must be set.
        platform("SystemChrome.setEnabledSystemUIMode", "SystemUiMode.immersiveSticky")
        val sticky = decor.systemUiVisibility
        assertTrue(sticky and View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY != 0)
        assertTrue(sticky and View.SYSTEM_UI_FLAG_FULLSCREEN != 0)

        // Overlays start from FULLSCREEN | HIDE_NAVIGATION and clear each listed bar's flag. Top
        // clears FULLSCREEN, and the result replaces the immersive flags, leaving exactly
        // HIDE_NAVIGATION.
        platform("SystemChrome.setEnabledSystemUIOverlays", JSONArray().put("SystemUiOverlay.top"))
        assertEquals(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, decor.systemUiVisibility)
        // Clearing the flags by hand shows that restore writes back the stored uiFlags rather than
        // keeping what the view holds.
        decor.systemUiVisibility = 0
        platform("SystemChrome.restoreSystemUIOverlays")
        assertEquals(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, decor.systemUiVisibility)

        // A JSON null navigation colour parses to null and leaves that bar's colour untouched.
        platform("SystemChrome.setSystemUIOverlayStyle",
            JSONObject().put("statusBarColor", 0xFF102030.toInt()).put("systemNavigationBarColor", JSONObject.NULL))
        assertEquals(0xFF102030.toInt(), activity.window.statusBarColor)

        // portraitUp is index 0 and portraitDown index 2, so the mask is 1 | 4 = 5, which picks
        // SENSOR_PORTRAIT.
        platform("SystemChrome.setPreferredOrientations",
            JSONArray().put("DeviceOrientation.portraitUp").put("DeviceOrientation.portraitDown"))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.requestedOrientation)
        // landscapeLeft alone gives mask 2, which is no sensor case, so the first index, 1,
        // selects SCREEN_ORIENTATION_LANDSCAPE.
        platform("SystemChrome.setPreferredOrientations", JSONArray().put("DeviceOrientation.landscapeLeft"))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)

        // The colour is sent without alpha. The check expects it stored opaque as 0xFF2196F3, and
        // reads it from the activity's private mTaskDescription field.
        platform("SystemChrome.setApplicationSwitcherDescription", JSONObject().put("label", "Scans").put("primaryColor", 0x2196F3))
        val description = ReflectionHelpers.getField<ActivityManager.TaskDescription>(activity, "mTaskDescription")
        assertEquals("Scans", description.label)
        assertEquals(0xFF2196F3.toInt(), description.primaryColor)
    }

    @Test
    fun systemChromeRejectsUnknownNames() {
        assertEquals("error", platform("SystemChrome.setEnabledSystemUIMode", "SystemUiMode.dim")!![0])
        assertEquals("error", platform("SystemChrome.setEnabledSystemUIOverlays", JSONArray().put("SystemUiOverlay.left"))!![0])
        assertEquals("error", platform("SystemChrome.setPreferredOrientations", JSONArray().put("DeviceOrientation.up"))!![0])
        // An unknown method is answered by notImplemented, which is a null reply.
        assertNull(platform("SystemChrome.setSystemUIColor"))
    }

    @Test
    fun uiChangeListenerRestoresOverlaysWhenBarsShow() {
        platform("SystemChrome.setEnabledSystemUIMode", "SystemUiMode.leanBack")
        val leanBack = decor.systemUiVisibility
        platform("SystemChrome.setSystemUIChangeListener")
        // Visibility 0 has FULLSCREEN clear, so the listener posts restoreOverlays, and idling the
        // main looper runs that post.
        decor.systemUiVisibility = 0
        decor.dispatchSystemUiVisibilityChanged(0)
        ShadowLooper.idleMainLooper()
        assertEquals(leanBack, decor.systemUiVisibility)
    }

    @Test
    fun navigatorPopsUnlessTheFrameworkHandlesBack() {
        // While the framework handles back, pop leaves the activity running. Pop finishes it only
        // once that is switched off.
        platform("SystemNavigator.setFrameworkHandlesBack", true)
        platform("SystemNavigator.pop")
        assertFalse(activity.isFinishing)
        platform("SystemNavigator.setFrameworkHandlesBack", false)
        platform("SystemNavigator.pop")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun shareStartsAChooserWithTheText() {
        platform("Share.invoke", "page 2")
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("page 2", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun feedbackVibratesAndPlaysKnownTypesOnly() {
        assertEquals(listOf(null), platform("HapticFeedback.vibrate", "HapticFeedbackType.heavyImpact"))
        assertEquals(HapticFeedbackConstants.CONTEXT_CLICK, shadowOf(decor).lastHapticFeedbackPerformed())
        assertEquals(listOf(null), platform("SystemSound.play", "SystemSoundType.click"))
        assertEquals("error", platform("HapticFeedback.vibrate", "HapticFeedbackType.buzz")!![0])
        assertEquals("error", platform("SystemSound.play", "SystemSoundType.beep")!![0])
    }

    @Test
    fun localizationReadsTheStringInTheAskedLocale() {
        assertEquals(listOf("Document Scanner"), localize(JSONObject().put("key", "app_name")))
        // The tag fr-FR is read through a configuration context for that locale, which gives the
        // French string resource.
        assertEquals(listOf("Scanner de documents"), localize(JSONObject().put("key", "app_name").put("locale", "fr-FR")))
        // A key with no string resource has identifier 0 and answers success with null.
        assertEquals(listOf(null), localize(JSONObject().put("key", "no_such_string")))
        assertEquals("error", localize(JSONObject().put("locale", "fr"))!![0])
        assertNull(activity.messenger.call("flutter/localization", JsonCodec.INSTANCE, "Localization.getLocales"))
    }
}
