// Stand-in for the maker's base library (package fm), written from its callers.
package fm;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/** One-shot timer; the callback runs on a pool thread so a slow callback holds up no other timer. */
public class TimeoutTimer {
    private static final ThreadFactory _daemon = r -> {
        Thread t = new Thread(r, "fm-timer");
        t.setDaemon(true);
        return t;
    };
    private static final ScheduledExecutorService _scheduler = Executors.newSingleThreadScheduledExecutor(_daemon);
    private static final ExecutorService _pool = Executors.newCachedThreadPool(_daemon);

    private final SingleAction<Object> _callback;
    private final Object _state;
    private final AtomicBoolean _done = new AtomicBoolean();
    private volatile ScheduledFuture<?> _future;

    public TimeoutTimer(SingleAction<Object> callback, Object state) {
        _callback = callback;
        _state = state;
    }

    public void start(int ms) {
        _future = _scheduler.schedule(() -> _pool.execute(() -> {
            if (_done.compareAndSet(false, true)) {
                _callback.invoke(_state);
            }
        }), ms, TimeUnit.MILLISECONDS);
    }

    /** True only for the one caller that stops the timer before it fires. */
    public boolean stop() {
        if (!_done.compareAndSet(false, true)) {
            return false;
        }
        ScheduledFuture<?> future = _future;
        if (future != null) {
            future.cancel(false);
        }
        return true;
    }
}
