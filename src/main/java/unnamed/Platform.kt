/*
 * What the platform channel acts on: the activity's window, system UI, clipboard, haptics, back
 * navigation, strings and the text-processing activities.
 */
package unnamed

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.view.HapticFeedbackConstants
import android.view.View
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/** The value that table gives name, or NoSuchFieldException for a name that it lacks. */
internal fun <T> constantNamed(table: Map<String?, T>, name: String?): T =
    table[name] ?: throw NoSuchFieldException("No such constant: $name")

class PluginDelegate(@JvmField val platform: PlatformController) {
    /** The app's string named key, in locale (a language tag) when given, or null when it has none. */
    fun getStringResource(key: String, locale: String?): String? {
        var context: Context = platform.activity
        if (locale != null) {
            val config = Configuration(context.resources.configuration)
            config.setLocale(Locale.forLanguageTag(locale))
            context = context.createConfigurationContext(config)
        }
        val id = context.resources.getIdentifier(key, "string", context.packageName)
        return if (id != 0) context.getString(id) else null
    }

    /** mode holds the system UI flags of a ChannelState.parseUiMode name. */
    fun setUiMode(mode: Int) {
        platform.uiFlags = mode
        platform.restoreOverlays()
    }

    /** Hides the system bars but those in overlays, from ChannelState.parseOverlays. */
    fun setOverlays(overlays: List<*>) {
        var flags = View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        for (overlay in overlays) {
            flags = flags and (overlay as Int).inv()
        }
        setUiMode(flags)
    }

    /** The primary clip's text, or null when the clipboard is empty; text/plain is the only format. */
    fun getClipboardText(format: ClipboardFormat?): CharSequence? {
        val clip = (platform.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip
        return if (clip != null && clip.itemCount > 0) clip.getItemAt(0).text else null
    }

    fun vibrate(type: Int) {
        platform.activity.window.decorView.performHapticFeedback(type)
    }
}

class PlatformController(@JvmField val activity: Activity) {
    @JvmField
    val backHandler: BackDispatcher? = (activity as? BackDispatcherOwner)?.backDispatcher()

    /** The system UI flags last asked for. */
    @JvmField
    var uiFlags = 0

    fun applyOverlayStyle(style: OverlayStyle) {
        style.statusBarColor?.let { activity.window.statusBarColor = it }
        style.navigationBarColor?.let { activity.window.navigationBarColor = it }
    }

    fun restoreOverlays() {
        activity.window.decorView.systemUiVisibility = uiFlags
    }
}

/** Finishes the activity on back unless the framework handles back itself. */
class BackDispatcher(private val activity: Activity) {
    private var frameworkHandlesBack = false

    fun setFrameworkHandlesBack(handles: Boolean) {
        frameworkHandlesBack = handles
    }

    fun handleBack() {
        if (!frameworkHandlesBack) {
            activity.finish()
        }
    }
}

data class OverlayStyle(val statusBarColor: Int?, val navigationBarColor: Int?)

/** The state of a channel: its delegate, a PluginDelegate or a TextProcessor. */
class ChannelState(@JvmField val delegate: Any?) {
    companion object {
        private const val FULL_SCREEN = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        private const val HIDDEN = FULL_SCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN
        private val UI_MODES = mapOf<String?, Int>(
            "SystemUiMode.leanBack" to HIDDEN,
            "SystemUiMode.immersive" to (HIDDEN or View.SYSTEM_UI_FLAG_IMMERSIVE),
            "SystemUiMode.immersiveSticky" to (HIDDEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY),
            "SystemUiMode.edgeToEdge" to FULL_SCREEN
        )
        private val OVERLAYS = mapOf<String?, Int>(
            "SystemUiOverlay.top" to View.SYSTEM_UI_FLAG_FULLSCREEN,
            "SystemUiOverlay.bottom" to View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        )
        private val ORIENTATIONS = mapOf<String?, Int>(
            "DeviceOrientation.portraitUp" to 0,
            "DeviceOrientation.landscapeLeft" to 1,
            "DeviceOrientation.portraitDown" to 2,
            "DeviceOrientation.landscapeRight" to 3
        )

        /** The system UI flags of a SystemUiMode name. */
        @JvmStatic
        fun parseUiMode(channel: ChannelState, name: String?): Int = constantNamed(UI_MODES, name)

        /** For each SystemUiOverlay name, the system UI flag that hides that bar. */
        @JvmStatic
        fun parseOverlays(channel: ChannelState, names: JSONArray?): ArrayList<*> {
            val overlays = ArrayList<Int>()
            for (i in 0 until (names?.length() ?: 0)) {
                overlays.add(constantNamed(OVERLAYS, names!!.getString(i)))
            }
            return overlays
        }

        /** The ActivityInfo orientation that allows the DeviceOrientation names, the first one when no sensor mode fits. */
        @JvmStatic
        fun parseOrientation(channel: ChannelState, names: JSONArray?): Int {
            var mask = 0
            var first = -1
            for (i in 0 until (names?.length() ?: 0)) {
                val index = constantNamed(ORIENTATIONS, names!!.getString(i))
                mask = mask or (1 shl index)
                if (first < 0) first = index
            }
            return when (mask) {
                0 -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                5 -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                10 -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                15 -> ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
                else -> intArrayOf(
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
                    ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
                    ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT,
                    ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                )[first]
            }
        }

        @JvmStatic
        fun parseOverlayStyle(channel: ChannelState, json: JSONObject?): OverlayStyle {
            fun color(key: String) = if (json!!.isNull(key)) null else json.getInt(key)
            return OverlayStyle(color("statusBarColor"), color("systemNavigationBarColor"))
        }
    }
}

object FeedbackTypes {
    private val HAPTICS = mapOf<String?, Int>(
        null to HapticFeedbackConstants.VIRTUAL_KEY,
        "HapticFeedbackType.lightImpact" to HapticFeedbackConstants.VIRTUAL_KEY,
        "HapticFeedbackType.mediumImpact" to HapticFeedbackConstants.KEYBOARD_TAP,
        "HapticFeedbackType.heavyImpact" to HapticFeedbackConstants.CONTEXT_CLICK,
        "HapticFeedbackType.selectionClick" to HapticFeedbackConstants.CLOCK_TICK
    )
    private val SOUNDS = mapOf<String?, Int>("SystemSoundType.click" to 1, "SystemSoundType.alert" to 2)

    @JvmStatic
    fun haptic(name: String?): Int = constantNamed(HAPTICS, name)

    @JvmStatic
    fun sound(name: String?): Int = constantNamed(SOUNDS, name)
}

enum class ClipboardFormat(val value: String) {
    PLAIN_TEXT("text/plain");

    companion object {
        @JvmStatic
        fun fromValue(value: String): ClipboardFormat = constantNamed(entries.associateBy { it.value }, value)
    }
}

/** Puts the last system UI flags back once the system bars show again. */
class UiVisibilityListener(private val platform: PlatformController, private val decorView: View) :
    View.OnSystemUiVisibilityChangeListener {
    override fun onSystemUiVisibilityChange(visibility: Int) {
        if (visibility and View.SYSTEM_UI_FLAG_FULLSCREEN == 0) {
            decorView.post { platform.restoreOverlays() }
        }
    }
}

/** The activities that process text/plain, by class name; each is started for a result. */
class TextProcessor(private val activity: Activity) {
    private val pending = HashMap<Int, CallResult>()
    private var nextRequestCode = 1

    private fun processors() = activity.packageManager.queryIntentActivities(
        Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain"), 0
    )

    /** Maps the id (class name) of each activity to its label. */
    fun queryActions(): Map<String, String> =
        processors().associate { it.activityInfo.name to it.loadLabel(activity.packageManager).toString() }

    fun processAction(id: String?, text: String?, readOnly: Boolean, result: CallResult) {
        val info = processors().firstOrNull { it.activityInfo.name == id }?.activityInfo
        if (info == null) {
            result.error("error", "Text processing activity not found: $id", null)
            return
        }
        val requestCode = nextRequestCode++
        pending[requestCode] = result
        activity.startActivityForResult(
            Intent(Intent.ACTION_PROCESS_TEXT).setClassName(info.packageName, info.name).setType("text/plain")
                .putExtra(Intent.EXTRA_PROCESS_TEXT, text)
                .putExtra(Intent.EXTRA_PROCESS_TEXT_READONLY, readOnly),
            requestCode
        )
    }

    /** Answers the call that started requestCode with the returned text; false for another request. */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        val result = pending.remove(requestCode) ?: return false
        result.success(if (resultCode == Activity.RESULT_OK) data?.getStringExtra(Intent.EXTRA_PROCESS_TEXT) else null)
        return true
    }
}
