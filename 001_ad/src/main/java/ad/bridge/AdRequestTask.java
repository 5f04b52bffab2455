/*
 * Runs as an Action that posts a DispatchTask to the main-thread handler, pairing the context's
 * dispatcher with an AdLoadCallback that wraps this task.
 */
package ad.bridge;

import com.ironsource.adqualitysdk.sdk.StringFog;

public final class AdRequestTask extends Action {
    public final AdContext parent;

    public AdRequestTask(AdContext parent) {
        super();
        this.parent = parent;
    }

    @Override
    public final void execute() {
        MainThreadDispatcher dispatcher = this.parent.manager.services.dispatcher;
        String tag = StringFog.decrypt("", "");
        AdLoadCallback callback = new AdLoadCallback(this);
        // The handler comes from a static call, and the dispatcher instance travels only inside
        // DispatchTask.
        MainThreadDispatcher.getHandler().post(new DispatchTask(dispatcher, tag, callback));
    }
}
