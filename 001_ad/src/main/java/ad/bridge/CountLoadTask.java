/*
 * Reads a stored integer count for one session on whatever thread runs this action. It then posts
 * the result back through Dispatcher as a CountDeliveryTask that carries this task and the count.
 */
package ad.bridge;

import com.ironsource.adqualitysdk.sdk.StringFog;

public final class CountLoadTask extends Action {

    public final Session session;
    public final LoadCountCallback callback;

    public CountLoadTask(Session session, LoadCountCallback callback) {
        this.session = session;
        this.callback = callback;
    }

    @Override
    public final void run() {

        UiHandlerHolder services = session.services;
        String lastPart = StringFog.decrypt("", "");
        // The preference key is the session prefix followed by a fixed suffix, so each prefix
        // keeps its own count.
        String countKey = session.prefix + lastPart;
        PreferenceStore store = services.store;

        // a failed read leaves the count at 0
        int count = 0;
        try {
            count = store.prefs.readInt(countKey);
        } catch (Throwable e) {
        }

        Dispatcher.post(new CountDeliveryTask(this, count));
    }
}
