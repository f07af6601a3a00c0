/*
 * Checks more handler variants: a pending request that reports failures when no channel answers,
 * and relaying a map or a failure into a holder's future. It also covers passing values through a
 * suspend collector, deleting events older than a configured age, and creating one component per
 * argument kind. Each test builds the handler around one target and asserts only on that target's
 * observable state.
 */
package unnamed

import android.content.ContentValues
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ServicesTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun pendingRequestIsSentAndReportsWhenNobodyAnswers() {
        val messenger = Messenger()
        val failures = ArrayList<Exception>()
        // Failures from the unanswered send and from onFailure land in the same list, so its size
        // shows which calls reported.
        val handler = PlatformChannelHandler(7, PendingRequest(RequestClient(messenger, "scan/requests", "{\"id\":1}")) { failures.add(it) })
        // No handler is registered for scan/requests yet, so Messenger replies null and this
        // delivery counts as one failure.
        handler.deliverResult(null)
        assertEquals(1, failures.size)
        var received: String? = null
        // Once a handler replies with an empty array, the same delivery sends the JSON text and
        // adds no failure, so the count stays 1 until onFailure.
        messenger.setMessageHandler("scan/requests") { message, reply -> received = String(message!!); reply(ByteArray(0)) }
        handler.deliverResult(null)
        assertEquals("{\"id\":1}", received)
        handler.onFailure(IllegalStateException("lost"))
        assertEquals(2, failures.size)
    }

    @Test
    fun relayCompletesWithTheMapOrTheFailure() {
        val supplier = PlatformChannelHandler(2, KindedAdapter(0, context))
        val holder = supplier.get() as ServiceHolder
        // Each get builds a new ServiceHolder, so the two relays complete independently.
        val other = supplier.get() as ServiceHolder
        assertNotSame(holder, other)
        // A delivered map completes this holder's relay future with that map, while onFailure on
        // the other completes its future exceptionally.
        PlatformChannelHandler(8, holder).deliverResult(mapOf("pages" to 2))
        assertEquals(mapOf("pages" to 2), holder.relay.result.get())
        PlatformChannelHandler(3, other).onFailure(IllegalStateException("no map"))
        assertTrue(other.relay.result.isCompletedExceptionally)
    }

    @Test
    fun collectSuspendPassesValuesOnAndKeepsTheSuspensionMarker() {
        // A no-op continuation suffices because neither collector resumes it.
        val continuation = Continuation<Any?>(EmptyCoroutineContext) {}
        val seen = ArrayList<Any?>()
        val collecting = ValueCollector { value, _ -> seen.add(value) }
        val suspending = ValueCollector { _, _ -> COROUTINE_SUSPENDED }
        // The collector's own return value (true from add) is replaced by Unit, while
        // COROUTINE_SUSPENDED is passed back unchanged so the caller can suspend.
        assertEquals(Unit, PlatformChannelHandler(5, PairHolder("page 1")).collectSuspend(collecting, continuation))
        assertEquals(Unit, PlatformChannelHandler(2, PairHolder("page 2")).collectSuspend(collecting, continuation))
        assertEquals(listOf("page 1", "page 2"), seen)
        assertEquals(COROUTINE_SUSPENDED, PlatformChannelHandler(5, PairHolder("page")).collectSuspend(suspending, continuation))
        assertEquals(COROUTINE_SUSPENDED, PlatformChannelHandler(2, PairHolder("page")).collectSuspend(suspending, continuation))
    }

    @Test
    fun deleteOldEventsRemovesRowsOlderThanTheMaximumAge() {
        // A fixed now of 100,000 ms with a 60,000 ms maximum age puts the cutoff at 40,000 ms.
        val clock = object : TimeSource() {
            override fun now() = 100_000L
        }
        val store = EventStore(context, clock, EventStoreConfig(60_000))
        // 30,000 and 39,999 fall below the cutoff and are removed, while 40,000 sits exactly on it
        // and is kept.
        for (time in listOf(30_000L, 39_999L, 40_000L, 90_000L)) {
            store.database().insert("events", null, ContentValues().apply { put("timestamp_ms", time) })
        }
        // deleteOldEvents returns the number of deleted rows, here 2.
        assertEquals(2, PlatformChannelHandler(9, store).deleteOldEvents())
        store.database().rawQuery("SELECT timestamp_ms FROM events ORDER BY timestamp_ms", null).use {
            assertTrue(it.moveToFirst())
            assertEquals(40_000L, it.getLong(0))
            assertEquals(2, it.count)
        }
    }

    @Test
    fun createReturnsEachKindsComponent() {
        val lookup = ComponentLookup()
        // With no argument, the created chain holds IndexedFactory.DEFAULT followed by the shared
        // instance, in that order.
        val chain = PlatformChannelHandler().create(lookup) as FactoryChain
        assertArrayEquals(arrayOf<InfoFactory>(IndexedFactory.DEFAULT, PlatformChannelHandler.sharedInstance), chain.factories)
        // The argument's type chooses the component: true gives an AtomicBoolean set to true, a
        // SourceConfig a PairHolder carrying it, and ListenerOptions a CopyOnWriteArrayList.
        assertEquals(true, (PlatformChannelHandler(true).create(lookup) as AtomicBoolean).get())
        val config = SourceConfig()
        assertEquals(config, (PlatformChannelHandler(config).create(lookup) as PairHolder).data)
        assertTrue(PlatformChannelHandler(ListenerOptions()).create(lookup) is CopyOnWriteArrayList<*>)
    }
}
