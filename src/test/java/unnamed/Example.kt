/*
 * Starts MainActivity under Robolectric and prints the raw reply lists of three JSON calls:
 * writing the clipboard, reading it back as text/plain, and fetching app_name in the fr locale.
 */
package unnamed

import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Starts MainActivity and, as the Dart side would, sends three calls and prints each reply. */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        // setup() runs onCreate, which creates the messenger and registers both channels on it.
        val messenger = Robolectric.buildActivity(MainActivity::class.java).setup().get().messenger
        val json = JsonCodec.INSTANCE
        println("Clipboard.setData -> " +
            messenger.call("flutter/platform", json, "Clipboard.setData", JSONObject().put("text", "Invoice 42")))
        println("Clipboard.getData -> " + messenger.call("flutter/platform", json, "Clipboard.getData", "text/plain"))
        println("Localization.getStringResource -> " + messenger.call("flutter/localization", json,
            "Localization.getStringResource", JSONObject().put("key", "app_name").put("locale", "fr")))
    }
}
