/*
 * Handler bound to a given Looper that drains the shared MessageQueue when it receives message
 * code 1; any other code falls through to Handler.
 */
package ad.bridge;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public final class MessageHandler extends Handler {
    public final MessageQueue queue;

    public MessageHandler(MessageQueue messageQueue, Looper looper) {
        super(looper);
        this.queue = messageQueue;
    }

    @Override
    public final void handleMessage(Message message) {
        if (message.what != 1) {
            super.handleMessage(message);
            return;
        }

        int size;
        QueuedMessage[] pending;
        do {
            // The pending list is copied and cleared under queue.lock, so messages that producers
            // add meanwhile start a new batch.
            synchronized (queue.lock) {
                size = queue.pending.size();
                if (size <= 0) {
                    // An empty queue ends handling without doing anything.
                    return;
                }
                pending = new QueuedMessage[size];
                queue.pending.toArray(pending);
                queue.pending.clear();
            }
        } while (size <= 0);
        QueuedMessage first = pending[0];
        throw null;
    }
}
