/*
 * Collects events in an EventQueue and passes them in batches of at most batchSize to a Debouncer
 * once the timer delay has passed. Every add leads to a timer request. When the timer finishes,
 * flush drains one batch, the debouncer's returned events go back to the front of the queue, and
 * the timer restarts while anything is left. Work moves between the queue's worker thread, its
 * cached pool and the notifier's pool, so the calling thread does not wait on the delay.
 */
package jp.lorlevik.fluctsdk.eventlogger;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import java.util.List;

/**
 * 一定時間経過したらキュー内のイベントを一定数ずつDebouncerに渡す。
 *
 * <p>Debouncerが返したイベントはキューに戻され、次回以降に再度処理される。</p>
 *
 * @param <T> eventキューに格納する型
 */
public class EventBatcher<T> {
    private final EventQueue<T> queue = new EventQueue<>();
    @NonNull
    private final DelayedNotifier timer;
    private final EventQueue.ItemCallback<T> itemAddedCallback = new EventQueue.ItemCallback<T>() {
        @WorkerThread
        @Override
        public void onItem(@NonNull T item) {
            startTimer();
        }
    };
    private final DelayedNotifier.Listener timerListener = new DelayedNotifier.Listener() {
        @WorkerThread
        @Override
        public void onFinished(@Nullable InterruptedException e) {
            // flush does not read the exception, so an interrupted wait still drains a batch.
            flush(e);
        }
    };
    @NonNull
    private final Debouncer<T> debouncer;
    private final int batchSize;

    @WorkerThread
    public EventBatcher(long interruptIntervalMillis, @NonNull Debouncer<T> debouncer, int batchSize) {
        // timerListener is a field initialiser, which runs before this constructor body, so it is
        // already non-null here.
        timer = new DelayedNotifier(interruptIntervalMillis, timerListener);
        this.debouncer = debouncer;
        this.batchSize = batchSize;
    }

    @WorkerThread
    private void flush(@Nullable Exception e) {
        queue.drainBatch(batchSize, new EventQueue.BatchCallback<T>() {
            @WorkerThread
            @Override
            public void onBatch(@NonNull List<T> batch, final @NonNull boolean hasRemaining,
                                final @NonNull EventQueue.Restorer<T> restorer) {
                // Example: with batchSize 3 and queue [a,b,c,d], the batch is [a,b,c]. If the
                // debouncer returns [c], the queue becomes [c,d] once the restore task runs, and
                // hasRemaining is true.
                List<T> debounced = debouncer.debounced(batch);
                restorer.restore(debounced);
                // debouncer実行後に残るもの/残りが存在するならば再度timerを立ち上げる
                if (debounced.size() > 0 || hasRemaining) {
                    timer.scheduleNotify();
                }
            }
        });
    }

    @WorkerThread
    private void startTimer() {
        timer.scheduleNotify();
    }

    /**
     * イベントキューに対して新しくイベントを追加する。
     *
     * <p>イベントを追加しタイマーを開始する。interruptIntervalMillis経過後にリスナーへ通知する。
     * interruptIntervalMillis経過後のリスナーへ通知する際にeventsはdebouncerでフィルタリングされる。</p>
     *
     * @param newEvent キューに追加するイベント。
     */
    @WorkerThread
    public void add(@NonNull final T newEvent) {
        queue.enqueue(newEvent, itemAddedCallback);
    }

    public interface Debouncer<T> {
        /**
         * イベントをバウンドするかを決定する抽象メソッド。
         *
         * @param events debounce対象のイベントリスト
         * @return バウンドされたもののみを含むイベントリスト
         */
        @NonNull
        @WorkerThread
        List<T> debounced(@NonNull List<T> events);
    }
}
