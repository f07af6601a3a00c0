/* Test helper: sends a method call on a channel as the Dart side does and decodes the reply. */
package unnamed

import org.json.JSONArray
import org.json.JSONObject

/** The reply as a list ([result] or [code, message, details]), or null for notImplemented. */
fun Messenger.call(channel: String, codec: MessageCodec, method: String, args: Any? = null): List<Any?>? {
    val message = if (codec === JsonCodec.INSTANCE) {
        codec.encode(mapOf("method" to method, "args" to args))
    } else {
        codec.encode(arrayListOf(method, args))
    }
    val replies = ArrayList<List<Any?>?>()
    send(channel, message) { reply ->
        replies.add(reply?.let { bytes ->
            val decoded = codec.decode(bytes)
            if (decoded is JSONArray) List(decoded.length()) { decoded.opt(it).takeUnless { it == JSONObject.NULL } }
            else decoded as List<*>
        })
    }
    check(replies.size == 1) { "expected one reply, got $replies" }
    return replies[0]
}
