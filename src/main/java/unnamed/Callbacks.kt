/* The callback interfaces that PlatformChannelHandler and its collaborators implement. */
package unnamed

import android.view.PointerIcon
import kotlin.coroutines.Continuation

interface ResultListener {
    fun deliverResult(value: Any?)
}

interface ConnectionReportCallback {
    fun onError(status: ConnectionStatus)
}

interface ComponentFactory {
    fun create(lookup: ComponentLookup): Any?
}

interface SuspendingSource {
    /** Returns the suspension marker while suspended, any other value once collection is done. */
    fun collectSuspend(collector: ValueCollector, continuation: Continuation<Any?>): Any?
}

fun interface ValueCollector {
    fun emit(value: Any?, continuation: Continuation<Any?>): Any?
}

fun interface FailureListener {
    fun onFailure(e: Exception)
}

fun interface CallHandler {
    fun handleMethodCall(call: PairHolder, result: CallResult)
}

/** Answers one method call: exactly one of the three members is called. */
interface CallResult {
    fun success(result: Any?)
    fun error(code: String, message: String?, details: Any?)
    fun notImplemented()
}

interface ValueSupplier {
    fun get(): Any?
}

interface RemoteInvocation {
    fun accept(clientObject: Any?, completionObject: Any?)
}

interface CriticalWork {
    fun deleteOldEvents(): Any?
}

interface ChannelDelegate

fun interface MapReceiver {
    fun receive(map: Map<*, *>)
}

interface FailedListener {
    fun onConnectionFailed(status: ConnectionStatus)
}

interface PointerIconTarget {
    fun setPointerIcon(icon: PointerIcon?)
}

interface BackDispatcherOwner {
    fun backDispatcher(): BackDispatcher
}

/** Builds the schema info of a message class; see FactoryChain. */
interface InfoFactory
