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

        Session session = this.session;
        UiHandlerHolder serviceLocator = session.services;
        String lastPart = StringFog.decrypt("", "");
        String paramKey = session.prefix + lastPart;
        PreferenceStore userMap = serviceLocator.store;

        // a failed read leaves the count at 0
        int count = 0;
        try {
            count = userMap.prefs.readInt(paramKey);
        } catch (Throwable e) {
        }

        Dispatcher.post(new CountDeliveryTask(this, count));
    }
}
