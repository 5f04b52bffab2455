/*
 * Completes adapter initialization from remote configuration and reports the outcome. run builds
 * the config model if needed, shares it with the initializer and registers the initializer's
 * state. It creates one ExecutionState per non-custom provider, finishes setup, starts every
 * execution state and then dispatches success notifications. onFailure dispatches failure
 * notifications and reports the throwable. On both paths the controller's listener is notified
 * only when one is set.
 */
package ad.bridge;

import com.ironsource.adqualitysdk.sdk.StringFog;

import java.util.Iterator;
import java.util.Set;

public final class InitCallbackTask extends Action {

    public final SdkController owner;
    public final AdapterInitializer initializer;
    public final String sourceTag;

    public InitCallbackTask(SdkController owner, AdapterInitializer initializer, String sourceTag) {
        this.owner = owner;
        this.initializer = initializer;
        this.sourceTag = sourceTag;
    }

    @Override
    public final void run() {
        AdapterInitializer initializer = this.initializer;
        RemoteConfig remoteConfig = initializer.config;
        RemoteConfigModel remoteConfigModel = remoteConfig.model;

        // The model is built at most once per config and reused on later runs. If the JSON lacks
        // the model key, optJSONObject yields null and the constructor receives null.
        if (remoteConfigModel == null) {
            remoteConfig.model = new RemoteConfigModel(remoteConfig.json.optJSONObject(RemoteConfig.MODEL_KEY));
        }

        remoteConfigModel = remoteConfig.model;
        if (remoteConfigModel != null) {
            // Written under the initializer's monitor, so readers that lock it see the new model.
            synchronized (initializer) {
                initializer.model = remoteConfigModel;
            }

            // ActiveConfig.current is replaced only when the state is active, so an inactive
            // initializer leaves the global slot unchanged.
            if (initializer.state.isActive()) {
                ActiveConfig.current = remoteConfigModel;
            }
        }

        initializer.config.getRegistry().register(StringFog.decrypt("", ""), initializer.state);

        for (String providerName : (Set<String>) initializer.config.getProviders().keySet()) {
            ProviderConfig providerData = (ProviderConfig) initializer.config.getProviders().get(providerName);

            // Custom providers get no execution state.
            if (!providerData.isCustom) {
                LayeredRegistry layeredRegistry = initializer.buildRegistry(providerData);
                ExecutionState executionState = new ExecutionState(initializer, initializer.context, initializer.state, layeredRegistry, initializer.config.getRegistry());
                initializer.executionStates.add(executionState);
            }
        }

        // finishSetup runs after all states are added and before any of them is started.
        initializer.finishSetup();

        Iterator iterator = initializer.getExecutionStates().iterator();
        while (iterator.hasNext()) {
            ((ExecutionState) iterator.next()).start();
        }

        SdkController owner = this.owner;

        // The controller notifier is queued before the listener callback.
        Dispatcher.execute(new InitSuccessNotifier(owner, initializer));

        InitListener listener = owner.listener;
        if (listener != null) {
            Dispatcher.execute(new InitCompletedCallback(listener, this.sourceTag, InitSuccess.INSTANCE));
        }

        String successMessage = StringFog.decrypt("", "");
        String messageSuffix = StringFog.decrypt("", "");
        AdQualityLogger.logDebugAlways(successMessage, initializer.config.name + messageSuffix);
    }

    @Override
    public final void onFailure(Throwable th) {
        SdkController owner = this.owner;
        AdapterInitializer initializer = this.initializer;

        Dispatcher.execute(new InitFailureNotifier(owner, initializer));

        InitListener listener = owner.listener;
        if (listener != null) {
            Dispatcher.execute(new InitFailedCallback(listener, this.sourceTag, InitFailure.INSTANCE));
        }

        String errorTag = StringFog.decrypt("", "");
        // The report message is a fixed prefix followed by the config name; the three trailing
        // true flags go to the reporter unchanged.
        ErrorReporter.report(errorTag, MessageText.complete("", "",
                new StringBuilder().append(StringFog.decrypt("", "")).append(initializer.config.name)), th, true, true, true);

        String logMessage = StringFog.decrypt("", "");
        String namePrefix = StringFog.decrypt("", "");
        AdQualityLogger.logErrorAlways(logMessage, namePrefix + initializer.config.name + StringFog.decrypt("", ""));
    }
}
