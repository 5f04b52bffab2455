/*
 * Performs the deferred part of controller start-up. It copies the current settings from
 * ConfigRegistry into the controller and starts adapter loading with a callback that wraps this
 * task. Then it queues a RegistryReadyTask on the registry's handler.
 */
package ad.bridge;

import android.content.Context;
import android.os.Handler;

import java.util.LinkedHashMap;

public final class DeferredInitTask extends Action {

    public final SdkController owner;
    public final Context context;
    public final LinkedHashMap map;

    public DeferredInitTask(SdkController owner, Context context, LinkedHashMap map) {
        this.owner = owner;
        this.context = context;
        this.map = map;
    }

    @Override
    public final void run() {
        owner.settings = ConfigRegistry.getInstance().currentSettings();
        owner.loadAdapters(context, map, new AdaptersLoadedCallback(this));
        ConfigRegistry registry = ConfigRegistry.getInstance();
        RegistryReadyTask readyTask = new RegistryReadyTask(this);
        // The cast requires the registry singleton to be a ConfigRegistryImpl; any other type
        // throws ClassCastException.
        ConfigRegistryImpl registryImpl = (ConfigRegistryImpl) registry;
        Handler handler = registryImpl.handler;
        // With no handler the ready task is never posted.
        if (handler != null) {
            handler.post(new RegistryPostTask(registryImpl, readyTask));
        }
    }
}
