/*
 * Smaller parts of the app: the map-result service, the flow collectors, the events table and the
 * components that the factory constructors build.
 */
package unnamed

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.util.concurrent.CompletableFuture
import kotlin.coroutines.Continuation

open class TimeSource {
    /** The wall clock, in milliseconds. */
    open fun now() = System.currentTimeMillis()
}

class CountLimit(@JvmField val max: Int)

/** Completes its result with the map that its receiver gets, or with the failure. */
class ResultRelay {
    @JvmField
    val result = CompletableFuture<Map<*, *>>()

    @JvmField
    val receiver = MapReceiver { result.complete(it) }

    fun fail(e: Exception) {
        result.completeExceptionally(e)
    }
}

class ServiceHolder(
    @JvmField val context: Context,
    @JvmField val clock: TimeSource,
    @JvmField val limit: CountLimit,
    @JvmField val retries: Int,
    @JvmField val flag: Boolean
) {
    @JvmField
    val relay = ResultRelay()
}

/** Hands each value on to collector unchanged. */
class MappingCollector(private val collector: ValueCollector, private val mode: Int) : ValueCollector {
    override fun emit(value: Any?, continuation: Continuation<Any?>) = collector.emit(value, continuation)
}

class EventStoreConfig(@JvmField val maxAgeMs: Long)

class EventStore(context: Context, @JvmField val clock: TimeSource, @JvmField val config: EventStoreConfig) :
    SQLiteOpenHelper(context, "events.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, timestamp_ms INTEGER NOT NULL)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Version 1 is the only schema.
    }

    fun database(): SQLiteDatabase = writableDatabase
}

class ListenerOptions

class SourceConfig

class ComponentLookup

class IndexedFactory(@JvmField val index: Int) : InfoFactory {
    companion object {
        @JvmField
        val DEFAULT = IndexedFactory(0)
    }
}

/** Asks its factories in order. */
class FactoryChain {
    lateinit var factories: Array<InfoFactory>
}
