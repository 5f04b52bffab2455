/*
 * Each scheduleNotify() call submits a task to a cached thread pool. A task that takes the fair
 * lock sleeps delayMillis, releases the lock and then calls listener.onFinished. Tasks that find
 * the lock held end at once, so overlapping requests collapse into one callback.
 */
package jp.lorlevik.fluctsdk.eventlogger;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 指定された時間後にリスナーに通知するを仕組みを提供する。
 *
 * <p>クラス内のミューテックスをロックした瞬間の時間からdelayMillis後にコールバックが発火する。</p>
 */
class DelayedNotifier {
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final ReentrantLock lock = new ReentrantLock(true);
    @NonNull
    private final Listener listener;
    private final long delayMillis;

    @WorkerThread
    DelayedNotifier(long delayMillis, @NonNull Listener listener) {
        this.delayMillis = delayMillis;
        this.listener = listener;
    }

    /**
     * Listenerがコールバックされる処理を開始する。
     *
     * <p>クラス内のミューテックスをロックした瞬間の時間からdelayMillis後にコールバックが発火する。
     * 前回の処理が完全に終了していない場合は何もせずに処理を抜ける。
     * </p>
     */
    @WorkerThread
    void scheduleNotify() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // tryLock does not wait. With a 500 ms delay, calls at 0 and 200 ms produce one
                // callback at about 500 ms, and the second task returns immediately.
                if (!lock.tryLock()) {
                    return;
                }

                InterruptedException exception = null;
                try {
                    Thread.sleep(delayMillis);
                } catch (InterruptedException e) {
                    exception = e;
                } finally {
                    // The lock is released before the callback, so a scheduleNotify() triggered
                    // from onFinished can take the lock and start a new wait.
                    lock.unlock();
                }

                // After an interrupt the full delay may not have passed; the exception is handed
                // to the listener rather than thrown.
                listener.onFinished(exception);
            }
        });
    }

    interface Listener {
        /**
         * 事前に指定された時間が経過後に呼ばれるコールバック。
         *
         * @param e 指定された時間経過中に処理に割り込みがあった場合に投げられるInterruptedException。
         */
        @WorkerThread
        void onFinished(@Nullable InterruptedException e);
    }
}
