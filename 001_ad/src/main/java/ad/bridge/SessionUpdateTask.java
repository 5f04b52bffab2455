/*
 * Action that inserts or updates a SessionRecord in the store, under a key derived from the JSON,
 * and then attaches the callback to it.
 */
package ad.bridge;

import org.json.JSONObject;

public final class SessionUpdateTask extends Action {
    public final SessionStore store;
    public final JSONObject json;
    public final SessionCallback callback;

    public SessionUpdateTask(SessionStore store, JSONObject json, SessionCallback callback) {
        super();
        this.store = store;
        this.json = json;
        this.callback = callback;
    }

    @Override
    public final void execute() {
        String sessionId = SessionStore.keyFor(store, json);
        SessionRecord existing = (SessionRecord) store.records.get(sessionId);
        // A new key gets a record built from json, while an existing record is updated in place
        // and stays the same object.
        if (existing == null) {
            existing = new SessionRecord(json);
            store.records.put(sessionId, existing);
        }
        else {
            existing.update(json);
        }
        // Runs on both paths, so the latest task's callback replaces any earlier one for the same
        // key.
        existing.callback = callback;
    }
}
