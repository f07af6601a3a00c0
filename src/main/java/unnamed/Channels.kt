/*
 * Method-call channels over the Messenger: a codec turns the bytes of a message into a call and
 * the answer back into bytes, the same way on both sides of the channel.
 */
package unnamed

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import org.json.JSONObject
import org.json.JSONTokener

interface MessageCodec {
    fun encode(value: Any?): ByteArray
    fun decode(bytes: ByteArray): Any?
    /** Decodes a method call into a PairHolder whose data is the arguments and extra the method. */
    fun decodeCall(message: ByteArray): PairHolder
}

/** UTF-8 JSON; a call is {"method": .., "args": ..}, with JSON null or no "args" read as null. */
class JsonCodec private constructor() : MessageCodec {
    override fun encode(value: Any?) = JSONObject.wrap(value).toString().toByteArray(Charsets.UTF_8)

    override fun decode(bytes: ByteArray): Any? = JSONTokener(String(bytes, Charsets.UTF_8)).nextValue()

    override fun decodeCall(message: ByteArray): PairHolder {
        val call = decode(message) as JSONObject
        return PairHolder(call.opt("args").takeUnless { it == JSONObject.NULL }, call.getString("method"))
    }

    companion object {
        @JvmField
        val INSTANCE = JsonCodec()
    }
}

/** Java serialization of null, strings, numbers, booleans, lists and maps; a call is [method, args]. */
class BinaryCodec private constructor() : MessageCodec {
    override fun encode(value: Any?): ByteArray {
        val bytes = ByteArrayOutputStream()
        ObjectOutputStream(bytes).use { it.writeObject(value) }
        return bytes.toByteArray()
    }

    override fun decode(bytes: ByteArray): Any? = ObjectInputStream(ByteArrayInputStream(bytes)).use { it.readObject() }

    override fun decodeCall(message: ByteArray): PairHolder {
        val call = decode(message) as List<*>
        return PairHolder(call[1], call[0])
    }

    companion object {
        @JvmField
        val INSTANCE = BinaryCodec()
    }
}

/**
 * A named channel on the messenger. Success is answered as [result], an error as
 * [code, message, details] and notImplemented as a null reply.
 */
class CallChannel(private val messenger: Messenger, private val name: String, private val codec: MessageCodec) {
    fun setHandler(handler: CallHandler) {
        messenger.setMessageHandler(name) { message, reply ->
            handler.handleMethodCall(codec.decodeCall(message!!), object : CallResult {
                override fun success(result: Any?) = reply(codec.encode(listOf(result)))

                override fun error(code: String, message: String?, details: Any?) =
                    reply(codec.encode(listOf(code, message, details)))

                override fun notImplemented() = reply(null)
            })
        }
    }
}

/** Forwards each call to its target, which is a CallHandler; the kind tells the adapters apart. */
class KindedAdapter(@JvmField val kind: Int, @JvmField val target: Any?) : CallHandler {
    override fun handleMethodCall(call: PairHolder, result: CallResult) =
        (target as CallHandler).handleMethodCall(call, result)
}

/** Sends a fixed body on a channel of the messenger. */
class RequestClient(private val messenger: Messenger, private val channel: String, private val body: String) {
    /** Reports to the listener when report is set and no handler answers the request. */
    fun send(listener: FailureListener, report: Boolean) {
        messenger.send(channel, body.toByteArray(Charsets.UTF_8)) { reply ->
            if (reply == null && report) {
                listener.onFailure(IllegalStateException("No handler answered on $channel"))
            }
        }
    }
}

class PendingRequest(@JvmField val client: RequestClient, @JvmField val listener: FailureListener)
