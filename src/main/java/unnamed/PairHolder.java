/*
 * A pair of values: a method call (data the arguments, extra the method name), a delegate, a view
 * or a config. In Java so that the cursor table is a plain static field.
 */
package unnamed;

import java.util.HashMap;
import kotlin.coroutines.Continuation;

public class PairHolder implements SuspendingSource {
    /** The cursor name table of PlatformChannelHandler.setCursor, built on first use. */
    public static HashMap<String, Integer> cursorTypes;

    public final Object data;
    public final Object extra;

    public PairHolder(Object data) {
        this(data, null);
    }

    public PairHolder(Object data, Object extra) {
        this.data = data;
        this.extra = extra;
    }

    /** Emits data as the only value. */
    @Override
    @SuppressWarnings({"rawtypes", "unchecked"})
    public Object collectSuspend(ValueCollector collector, Continuation continuation) {
        return collector.emit(data, continuation);
    }
}
