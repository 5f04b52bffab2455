/*
 * Holds a JSON payload, a view and a key-event callback so that running the action later hands all
 * three to ViewEventDispatcher.dispatch.
 */
package ad.bridge;

import android.view.KeyEvent;
import android.view.View;

import org.json.JSONObject;

public final class ViewEventAction extends Action {
    public final KeyEvent.Callback callback;
    public final JSONObject data;
    public final ViewEventDispatcher tracker;
    public final View view;

    public ViewEventAction(ViewEventDispatcher tracker, JSONObject data, View view, KeyEvent.Callback callback) {
        this.tracker = tracker;
        this.data = data;
        this.view = view;
        this.callback = callback;
    }

    @Override
    public final void run() {
        // The final fields carry exactly the constructor's values into dispatch.
        this.tracker.dispatch(this.data, this.view, this.callback);
    }
}
