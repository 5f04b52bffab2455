/*
 * Every change to items goes through one single-thread executor, so enqueue, drainBatch and
 * restores never touch the list at the same time. enqueue appends an item and then reports it on a
 * separate cached pool. drainBatch removes up to batchSize items from the front and hands them,
 * together with whether more remain and a Restorer, to its callback on the worker thread. Restored
 * items are put back at the front by a later worker task.
 */
package jp.lorlevik.fluctsdk.eventlogger;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class EventQueue<T> {
    /**
     * This list is not synchronised; its consistency relies on every read and write running on
     * worker.
     */
    final List<T> items = new ArrayList<>();
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Restorer<T> restorer = new Restorer<T>() {
        @Override
        @WorkerThread
        public void restore(@NonNull final List<T> items) {
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    // An empty list is skipped. Inserting at index 0 keeps restored items ahead of
                    // newer ones, in the order given.
                    if (items.size() > 0) {
                        EventQueue.this.items.addAll(0, items);
                    }
                }
            });
        }
    };
    final ExecutorService cachedExecutor = Executors.newCachedThreadPool();

    @WorkerThread
    EventQueue() {
    }

    /**
     * 渡されたデータを単一スレッドのワーカーを用いてリストに追加する。
     *
     * @param item      リストに追加するアイテム
     * @param callback 処理完了後に呼ばれるコールバック。cachedExecutor上で実行される。
     */
    @WorkerThread
    void enqueue(@NonNull final T item, @NonNull final ItemCallback<T> callback) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                items.add(item);
                // The callback runs on cachedExecutor rather than on worker, so a slow onItem does
                // not delay later queue operations.
                cachedExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        callback.onItem(item);
                    }
                });
            }
        });
    }

    /**
     * サイズがthresholdを超えないようにリストからデータを取り出しコールバックに流し込む処理をする。
     *
     * <p>コールバックは単一スレッドのワーカー上で非同期的に呼び出される</p>
     *
     * @param batchSize  一度に取り出すアイテム数。
     * @param callback 取り出し後に呼ばれるコールバック。ワーカー上で実行される。
     */
    @WorkerThread
    void drainBatch(final int batchSize, final BatchCallback<T> callback) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                // Example: 5 items with batchSize 3 give toEndIndex 3, leaving 2 and hasMore true.
                // With no items, the chunk is empty and hasMore is false. A negative batchSize
                // makes subList throw inside the worker task.
                int toEndIndex = Math.min(items.size(), batchSize);
                // The chunk is copied before clearing, because the subList view would become
                // invalid once the backing list changes.
                List<T> chunk = new ArrayList<>(items.subList(0, toEndIndex));
                // Only the chunk's positions are removed, so equal events beyond the batch stay.
                items.subList(0, toEndIndex).clear();
                // Runs synchronously on worker, so a restore requested inside onBatch is queued
                // behind this task and applies after it returns.
                callback.onBatch(chunk, !items.isEmpty(), restorer);
            }
        });
    }

    interface Restorer<T> {
        /**
         * 渡されたデータをリスト内に復元する。
         *
         * <p>渡されたデータはキューの先頭に入る</p>
         *
         * @param items リスト内へ復元する対象のデータ
         */
        @WorkerThread
        void restore(@NonNull List<T> items);
    }

    interface ItemCallback<T> {
        /**
         * アイテムがキューに追加されたタイミングで呼ばれるコールバック
         *
         * @param item キューに追加されたアイテム
         */
        @WorkerThread
        void onItem(@NonNull T item);
    }

    interface BatchCallback<T> {
        /**
         * バッチがキューから抜き出しされたタイミングで呼ばれるコールバック
         *
         * @param items      バッチとしてキューから抜き出された要素
         * @param hasMore    まだキューに要素が残っているかどうか
         * @param restorer キューを復元するクラス
         */
        @WorkerThread
        void onBatch(@NonNull List<T> items, @NonNull boolean hasMore, @NonNull Restorer<T> restorer);
    }
}
