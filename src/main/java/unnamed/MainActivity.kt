/* The start: the activity that hosts the channels, as the Flutter engine registers them. */
package unnamed

import android.app.Activity
import android.content.Intent
import android.os.Bundle

/**
 * Built with the instance before onCreate runs, so the PlatformController made in onCreate can
 * already read it through BackDispatcherOwner.
 */
class MainActivity : Activity(), BackDispatcherOwner {
    private val backDispatcher = BackDispatcher(this)
    private lateinit var textProcessor: TextProcessor

    /** Where the Dart side sends its calls. */
    lateinit var messenger: Messenger

    override fun backDispatcher() = backDispatcher

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This must exist before the CallChannels below register their handlers on it.
        messenger = Messenger()
        val delegate = PluginDelegate(PlatformController(this))
        CallChannel(messenger, "flutter/platform", JsonCodec.INSTANCE)
            .setHandler(PlatformChannelHandler(14, ChannelState(delegate)))
        CallChannel(messenger, "flutter/localization", JsonCodec.INSTANCE)
            .setHandler(PlatformChannelHandler(11, PairHolder(null, delegate)))
        textProcessor = TextProcessor(this)
        // One TextProcessor serves all three handlers, so their requests share one table of
        // request codes.
        for (kind in intArrayOf(19, 21, 16)) {
            PlatformChannelHandler(messenger, kind).target = ChannelState(textProcessor)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // False means TextProcessor did not start this request code, so the result goes on to the
        // activity's default handling.
        if (!textProcessor.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }
}
