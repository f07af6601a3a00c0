/*
 * Stand-in for the Flutter engine's binary messenger: one handler per channel name, and messages
 * delivered on the calling thread.
 */
package unnamed

class Messenger {
    private val handlers = HashMap<String, (ByteArray?, (ByteArray?) -> Unit) -> Unit>()

    fun setMessageHandler(channel: String, handler: (message: ByteArray?, reply: (ByteArray?) -> Unit) -> Unit) {
        handlers[channel] = handler
    }

    /** Hands message to the channel's handler, or replies null when there is none. */
    fun send(channel: String, message: ByteArray?, reply: (ByteArray?) -> Unit) {
        handlers[channel]?.invoke(message, reply) ?: reply(null)
    }
}
