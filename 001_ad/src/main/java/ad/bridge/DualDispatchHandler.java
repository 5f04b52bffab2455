/*
 * Fans each web view event out to two handlers. The delegate receives it synchronously on the
 * calling thread, then an action object matching the event is posted through Dispatcher to deliver
 * the same event to the notifier. Because the delegate runs first, an exception from it stops the
 * notifier post. The ExecutionState constructor argument is not stored.
 */
package ad.bridge;

import android.app.Activity;
import android.webkit.WebView;

import org.json.JSONObject;

public final class DualDispatchHandler extends WebEventHandler {

    public final WebEventHandler delegate;
    public final WebEventHandler notifier;

    public DualDispatchHandler(ExecutionState state, WebEventHandler delegate, WebEventHandler notifier) {
        this.delegate = delegate;
        this.notifier = notifier;
    }

    @Override
    public final void onShowEvent(JSONObject data, WebView view, Activity activity) {
        delegate.onShowEvent(data, view, activity);
        Dispatcher.post(new ViewEventAction(notifier, data, view, activity));
    }

    @Override
    public final void onHideEvent(JSONObject data, WebView view, Activity activity) {
        delegate.onHideEvent(data, view, activity);
        Dispatcher.post(new HideEventAction(notifier, data, view, activity));
    }

    @Override
    public final void onClickEvent(JSONObject data, WebView view, Activity activity) {
        delegate.onClickEvent(data, view, activity);
        Dispatcher.post(new ClickEventAction(notifier, data, view, activity));
    }

    @Override
    public final void onCustomEvent(JSONObject data, WebView view, Object object, Activity activity) {
        delegate.onCustomEvent(data, view, object, activity);
        // The untyped object is cast to CustomEventData when the action is built, so a mismatched
        // argument throws on the caller's thread after the delegate has already handled the event.
        Dispatcher.post(new CustomEventAction(notifier, data, view, (CustomEventData) object, activity));
    }

    @Override
    public final void onCloseEvent(JSONObject data, WebView view, Activity activity) {
        delegate.onCloseEvent(data, view, activity);
        Dispatcher.post(new CloseEventAction(notifier, data, view, activity));
    }

    @Override
    public final void onAdEvent(JSONObject data, WebView view, Object object, Activity activity) {
        delegate.onAdEvent(data, view, object, activity);
        // Ad and error events cast their object to EventData in the same way, with the same
        // failure point.
        Dispatcher.post(new AdEventAction(notifier, data, view, (EventData) object, activity));
    }

    @Override
    public final void onLoadEvent(JSONObject data, WebView view, Activity activity) {
        delegate.onLoadEvent(data, view, activity);
        Dispatcher.post(new LoadEventAction(notifier, data, view, activity));
    }

    @Override
    public final void onErrorEvent(JSONObject data, WebView view, Object object, Activity activity) {
        delegate.onErrorEvent(data, view, object, activity);
        Dispatcher.post(new ErrorEventAction(notifier, data, view, (EventData) object, activity));
    }
}
