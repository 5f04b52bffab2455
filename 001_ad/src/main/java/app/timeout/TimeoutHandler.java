/*
 * Polls once a second on the main looper until a deadline ten seconds after construction, then
 * notifies the listener once. schedule() starts the loop, and each check() either fires or posts
 * itself again. The lock guards listener and fired, so cancel() and firing exclude each other:
 * whichever takes the lock first wins.
 */
package app.timeout;

import android.os.Handler;
import android.os.Looper;

import java.util.Objects;

public final class TimeoutHandler {
    public final long limitTimeMilis;
    public final long intervalTimeMilis;
    public TimeoutListener listener;
    public final Clock clock;
    public final Object lock;
    public boolean fired;
    public final Handler handler = new Handler(Looper.getMainLooper());

    public TimeoutHandler(Clock clock, TimeoutListener listener) {
        this.lock = new Object();
        this.fired = false;
        this.clock = clock;
        this.limitTimeMilis = System.currentTimeMillis() + 10000L;
        this.intervalTimeMilis = 1000L;
        this.listener = listener;
    }

    public final void check() {
        // fails on a missing clock before the deadline is compared
        Objects.requireNonNull(this.clock);
        // The comparison is strict: built at t=0, a check at t=10001 ms fires, while one at
        // exactly t=10000 polls again.
        if (this.limitTimeMilis < System.currentTimeMillis()) {
            TimeoutListener expired;
            synchronized(this.lock) {
                expired = this.listener;
                if (expired == null) {
                    return;
                }

                this.listener = null;
                this.fired = true;
            }

            // Invoked outside the lock, so the listener may call cancel() without deadlock; that
            // call then returns false.
            expired.onTimeout();
        } else {
            synchronized(this.lock) {
                if (this.listener == null) {
                    return;
                }
            }

            this.schedule();
        }
    }

    public final void schedule() {
        this.handler.postDelayed(this::check, this.intervalTimeMilis);
    }

    public final boolean cancel() {
        synchronized(this.lock) {
            if (this.fired) {
                return false;
            } else {
                this.listener = null;
                return true;
            }
        }
    }
}
