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
        WebEventHandler NotificationReceiverImpl = notifier;
        Dispatcher.post(new ViewEventAction(NotificationReceiverImpl, data, view, activity));
    }

    @Override
    public final void onHideEvent(JSONObject data, WebView view, Activity activity) {
        delegate.onHideEvent(data, view, activity);
        WebEventHandler NotificationReceiverImpl = notifier;
        Dispatcher.post(new HideEventAction(NotificationReceiverImpl, data, view, activity));
    }

    @Override
    public final void onClickEvent(JSONObject data, WebView view, Activity activity) {
        delegate.onClickEvent(data, view, activity);
        WebEventHandler NotificationReceiverImpl = notifier;
        Dispatcher.post(new ClickEventAction(NotificationReceiverImpl, data, view, activity));
    }

    @Override
    public final void onCustomEvent(JSONObject data, WebView view, Object object, Activity activity) {
        delegate.onCustomEvent(data, view, object, activity);
        WebEventHandler NotificationReceiverImpl = notifier;
        Dispatcher.post(new CustomEventAction(NotificationReceiverImpl, data, view, (CustomEventData) object, activity));
    }

    @Override
    public final void onCloseEvent(JSONObject data, WebView view, Activity activity) {
        delegate.onCloseEvent(data, view, activity);
        WebEventHandler NotificationReceiverImpl = notifier;
        Dispatcher.post(new CloseEventAction(NotificationReceiverImpl, data, view, activity));
    }

    @Override
    public final void onAdEvent(JSONObject data, WebView view, Object object, Activity activity) {
        delegate.onAdEvent(data, view, object, activity);
        WebEventHandler NotificationReceiverImpl = notifier;
        Dispatcher.post(new AdEventAction(NotificationReceiverImpl, data, view, (EventData) object, activity));
    }

    @Override
    public final void onLoadEvent(JSONObject data, WebView view, Activity activity) {
        delegate.onLoadEvent(data, view, activity);
        WebEventHandler NotificationReceiverImpl = notifier;
        Dispatcher.post(new LoadEventAction(NotificationReceiverImpl, data, view, activity));
    }

    @Override
    public final void onErrorEvent(JSONObject data, WebView view, Object object, Activity activity) {
        delegate.onErrorEvent(data, view, object, activity);
        WebEventHandler NotificationReceiverImpl = notifier;
        Dispatcher.post(new ErrorEventAction(NotificationReceiverImpl, data, view, (EventData) object, activity));
    }
}
