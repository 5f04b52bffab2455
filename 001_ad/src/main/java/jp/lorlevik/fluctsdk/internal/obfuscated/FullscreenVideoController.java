/*
 * Drives one fullscreen rewarded-video placement. load fetches an ad response and turns it into a
 * priority-ordered list of network adapters, which are tried one at a time until one loads; show
 * then plays the current one. State moves NOT_LOADED → LOADING → LOADED → PLAY and returns to
 * NOT_LOADED on close, failure or no fill, and adapter callbacks act only when both the state and
 * the current adapter match. Each step is recorded through the log recorder and printed in debug
 * mode, while results go to the optional FullscreenVideoListener. setActivity must come before
 * load, and after destroy, load, show, the setters and every callback return early.
 */
package jp.lorlevik.fluctsdk.internal.obfuscated;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.annotation.VisibleForTesting;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import jp.lorlevik.fluctsdk.LorlevikAdRequestTargeting;
import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.shared.AdNetwork;
import jp.lorlevik.fluctsdk.shared.AdnetworkCreativeParseException;
import jp.lorlevik.fluctsdk.shared.AdvertisingInfo;
import jp.lorlevik.fluctsdk.shared.MediaId;
import jp.lorlevik.fluctsdk.shared.adid.AdIdClient;
import jp.lorlevik.fluctsdk.shared.fullscreenads.FullscreenVideoSettings;
import jp.lorlevik.fluctsdk.shared.logevent.FullscreenVideoLogEventBuilder;
import jp.lorlevik.fluctsdk.shared.logevent.LatencyManager;
import jp.lorlevik.fluctsdk.shared.logevent.LogEvent;
import jp.lorlevik.fluctsdk.shared.logevent.LogEventBuilder;
import jp.lorlevik.fluctsdk.shared.logevent.LogEventDataProvider;
import jp.lorlevik.fluctsdk.shared.logevent.LogEventRecorder;
import jp.lorlevik.fluctsdk.shared.network.AdEventTracker;

import org.json.JSONException;
import org.json.JSONObject;

public class FullscreenVideoController implements AdapterAd.AdapterListener {

    /**
     * Every event built by newLogEventBuilder is tagged with this endpoint type.
     */
    private final static FullscreenVideoLogEventBuilder.EndpointType ENDPOINT_TYPE =
            FullscreenVideoLogEventBuilder.EndpointType.REWARDED;

    /**
     * Lifecycle of the current load: load proceeds only from NOT_LOADED, and each adapter callback
     * checks for the state it expects before acting.
     */
    enum AdState {
        NOT_LOADED, LOADING, LOADED, PLAY;
    }

    // スレッドセーフを保証しない(メインスレッドでコールされること前提)

    @Nullable
    private List<AdapterAd> adapters;
    /**
     * Ad units passed to each CreativeParser that loadCreatives creates.
     */
    private final List<AdUnit> adapterConfigs;

    /**
     * Shared by all instances: the hash of the first settings given to checkSettings, which later
     * settings are compared against; null until then.
     */
    @Nullable
    @VisibleForTesting
    public static Integer settingsHash = null;

    @NonNull
    private final FullscreenVideoSettings settings;

    @Nullable
    private FullscreenVideoListener listener;
    /**
     * Held weakly and empty at first; show and loadAdapter read it at call time and report
     * ILLEGAL_STATE when it is gone.
     */
    @NonNull
    private WeakReference<Activity> activityRef = new WeakReference<>(null);
    private final String mediaId;
    private final String spotId;
    /**
     * Index into adapters of the adapter currently loading or shown. It is -1 until loadCreatives
     * sets it to 0, and only the failover in onAdapterFailedToLoad moves it forward.
     */
    private int adapterIndex;
    private AdState state;
    /**
     * Set last in destroy; load, show, the setters and all fetch and adapter callbacks check it
     * first and return without effect.
     */
    private boolean destroyed = false;
    private final LogEventRecorder logRecorder;
    private final LogEventDataProvider dataProvider;

    /**
     * Set when load starts. READY and FAILED_READY report the time elapsed since then, which
     * covers the fetch plus every adapter tried so far.
     */
    @Nullable
    private Long requestTime;

    /**
     * Null until the first fetch result arrives, so events logged earlier, such as INIT or a crash
     * in load, carry no ad info.
     */
    @Nullable
    private AdvertisingInfo advertisingInfo;

    /**
     * Creates a new AdFetcher for each load.
     */
    @NonNull
    private FetcherFactory fetcherFactory;

    /**
     * Receives the fetch outcome. Success hands the response to loadCreatives; failure ends the
     * load with NOT_LOADED and a NO_CONTENT or FAILED_REQUEST event.
     */
    @VisibleForTesting
    final AdFetcher.FetchCallback fetchCallback = new AdFetcher.FetchCallback() {
        @Override
        public void onSuccess(@NonNull final AdResponse3 response, @NonNull final AdFetcher.FetchResult fetchResult) {
            if (destroyed) {
                return;
            }
            try {
                advertisingInfo = fetchResult.getAdvertisingInfo();
                loadCreatives(response);
            } catch (Exception e) {
                logCrash(e);
                // Rethrown after the CRASH event, so the failure still reaches whoever invoked the
                // callback.
                throw e;
            }
        }

        @Override
        public void onFailure(
                @Nullable AdResponse3 response,
                @Nullable Exception e,
                @NonNull AdFetcher.FetchResult fetchResult) {
            if (destroyed) {
                return;
            }
            state = AdState.NOT_LOADED;
            advertisingInfo = fetchResult.getAdvertisingInfo();
            final LorlevikErrorCode errorCode = ErrorMapper.map(response, e);

            // An error that maps to NO_ADS is logged as NO_CONTENT and any other as
            // FAILED_REQUEST; the exception text is attached when there is one.
            final LogEventBuilder builder =
                    newLogEventBuilder(errorCode == LorlevikErrorCode.NO_ADS
                            ? FullscreenVideoLogEventBuilder.Event.NO_CONTENT
                            : FullscreenVideoLogEventBuilder.Event.FAILED_REQUEST)
                            .setErrorCode(errorCode);
            if (e != null) {
                builder.setAdnwErrorCode(e.toString());
            }

            LogEvent event = builder.build();
            logRecorder.addEvent(event);
            logIfDebug(event);

            if (listener != null) {
                listener.onFailedToLoad(mediaId, spotId, errorCode);
            }
        }
    };

    /**
     * Handed to CreativeParser in loadCreatives; a parse error is only logged, with no state
     * change and no listener call.
     */
    @VisibleForTesting
    final CreativeParser.CreativeParseListener creativeParseCallback =
            new CreativeParser.CreativeParseListener() {
                @Override
                public void onParseError(@Nullable JSONObject json, Exception e) {
                    if (destroyed) {
                        return;
                    }

                    LogEvent event =
                            ((FullscreenVideoLogEventBuilder) newLogEventBuilder(FullscreenVideoLogEventBuilder.Event.CREATIVE_PARSE_ERROR)
                                    .setErrorCode(LorlevikErrorCode.WRONG_CONFIGURATION))
                                    .setCreativeJson(json)
                                    .setStackTrace(Log.getStackTraceString(e))
                                    .build();
                    logRecorder.addEvent(event);
                    logIfDebug(event);
                }
            };

    /**
     * The first call records the settings hash. A later call with a different hash throws
     * IllegalArgumentException, except in debug builds, where the check is skipped.
     */
    public static void checkSettings(@NonNull FullscreenVideoSettings settings) {
        validateSettings(settings);
        storeSettingsHash(settings);
    }

    /*
     * 異なる settings での起動を防ぐ
     */
    private static void validateSettings(@NonNull FullscreenVideoSettings settings) {
        if (BuildConfig.DEBUG) {
            return;
        }

        if (settingsHash != null && settingsHash != settings.hashCode()) {
            throw new IllegalArgumentException(String.format(
                    Locale.ROOT,
                    "Different settings are not allowed. Expected hashCode is %d, Actual is %d.",
                    settingsHash,
                    settings.hashCode()));
        }
    }

    private static void storeSettingsHash(@NonNull FullscreenVideoSettings settings) {
        // Only the first hash is kept; later settings never replace it, even in debug builds.
        if (settingsHash == null) {
            settingsHash = settings.hashCode();
        }
    }

    public boolean isTestMode() {
        return settings.isTestMode();
    }

    public FullscreenVideoController(
            String mediaId,
            String spotId,
            @NonNull FullscreenVideoSettings settings,
            LogEventDataProvider dataProvider,
            LogEventRecorder logRecorder,
            FetcherFactory fetcherFactory,
            List<AdUnit> units) {
        // Uses the shared InitFlag and the default fullscreen adapter factory.
        this(mediaId, spotId, settings, dataProvider, logRecorder,
                fetcherFactory, units,
                InitFlag.getInstance(),
                new AdapterAd.FullscreenAdapterFactory());
    }

    public FullscreenVideoController(
            String mediaId,
            String spotId,
            @NonNull FullscreenVideoSettings settings,
            LogEventDataProvider dataProvider,
            LogEventRecorder logRecorder,
            FetcherFactory fetcherFactory,
            List<AdUnit> units,
            InitFlag initFlag,
            @NonNull AdapterAd.FullscreenAdapterOptions adapterOptions) {
        this.mediaId = mediaId;
        this.spotId = spotId;
        this.settings = settings;
        this.dataProvider = dataProvider;
        this.logRecorder = logRecorder;
        this.adapterIndex = -1;
        this.state = AdState.NOT_LOADED;

        this.adapterConfigs = units;
        this.fetcherFactory = fetcherFactory;
        this.adapterOptions = adapterOptions;

        // When the flag reports initialized, INIT is logged with the ad network activation status
        // and the flag is cleared, so only one controller logs INIT each time the flag is set.
        if (initFlag.isInitialized()) {
            initFlag.setInitialized(false);
            LogEvent event = newLogEventBuilder(FullscreenVideoLogEventBuilder.Event.INIT)
                    .setActivations(settings.getAdNetworkStatus())
                    .build();
            logRecorder.addEvent(event);
        }
    }

    @VisibleForTesting
    void setActivityRef(WeakReference<Activity> ref) {
        this.activityRef = ref;
    }

    /**
     * Ignored after destroy or unless state is NOT_LOADED, so a second call while loading, loaded
     * or playing does nothing. The fetcher reports back through fetchCallback. Any exception here
     * resets state to NOT_LOADED so a later load can retry, and is logged as CRASH and rethrown.
     */
    @UiThread
    public void load(@Nullable LorlevikAdRequestTargeting targeting, @NonNull final AdIdClient.Result adIdResult) {
        if (destroyed) {
            return;
        }
        try {
            if (state != AdState.NOT_LOADED) {
                return;
            }

            state = AdState.LOADING;
            this.targeting = targeting;
            requestTime = System.currentTimeMillis();

            // context is set only by setActivity, so calling load before setActivity, or after
            // setActivity(null), throws here and lands in the catch below.
            if (context == null) {
                throw new IllegalStateException("Anomaly state detected!");
            }
            final AdFetcher fetcher = fetcherFactory.create(
                    context,
                    new MediaId(mediaId, spotId),
                    this.targeting,
                    adIdResult);
            fetcher.setCallback(fetchCallback);
            fetcher.execute();

        } catch (Exception e) {
            state = AdState.NOT_LOADED;
            logCrash(e);
            throw e;
        }
    }

    public boolean isDebugMode() {
        return settings.isDebugMode();
    }

    /**
     * Reports NOT_READY while no adapter list exists and ILLEGAL_STATE when the Activity is gone.
     * Otherwise it asks the adapter at adapterIndex to show, and that adapter's callbacks then
     * drive the state.
     */
    public void show() {
        if (destroyed) {
            return;
        }
        try {
            if (this.adapters == null) {
                if (listener != null) {
                    listener.onFailedToPlay(mediaId, spotId, LorlevikErrorCode.NOT_READY);
                }
                return;
            }
            Activity activity = activityRef.get();
            if (activity != null) {
                this.adapters.get(adapterIndex).show(activity);
            } else {
                if (listener != null) {
                    listener.onFailedToPlay(mediaId, spotId, LorlevikErrorCode.ILLEGAL_STATE);
                }
            }
        } catch (Exception e) {
            logCrash(e);
            throw e;
        }
    }

    /**
     * True only when an adapter list exists and the current adapter reports itself ready; state is
     * not consulted.
     */
    public boolean isReady() {
        if (destroyed) {
            return false;
        }
        try {
            return this.adapters != null && this.adapters.get(adapterIndex).isReady();
        } catch (Exception e) {
            logCrash(e);
            throw e;
        }
    }

    public void setListener(FullscreenVideoListener listener) {
        if (destroyed) {
            return;
        }
        this.listener = listener;
    }

    public void setActivity(@Nullable Activity activity) {
        if (destroyed) {
            return;
        }
        this.setActivityRef(new WeakReference<>(activity));
        // Only the application context is held strongly, for building the fetcher in load.
        this.context = activity != null ? activity.getApplicationContext() : null;
    }

    /**
     * setListener and setActivity return early once destroyed is true, so they must run before the
     * flag is set, or the listener and Activity would not be cleared.
     */
    public void destroy() {
        if (adapters != null) {
            for (int i = 0; i < adapters.size(); i++) {
                adapters.get(i).destroy();
            }
        }
        setListener(null);
        setActivity(null);
        destroyed = true;
    }

    /**
     * Runs on fetch success. It lets CreativeParser turn the response into creatives, builds
     * adapters from them and starts the first. Three outcomes end the load with NOT_LOADED and
     * WRONG_CONFIGURATION: unparseable JSON, no creatives, or no adapter that could be built.
     */
    private void loadCreatives(AdResponse3 response) {
        // Collects the rewarded-video and video-interstitial class names declared by every
        // AdNetwork value; a set, so a class named more than once is passed only once.
        Set<String> classNames = new HashSet<>();
        for (AdNetwork adNetwork : AdNetwork.values()) {
            String className = adNetwork.getRewardedVideoClassName();
            if (className != null) {
                classNames.add(className);
            }

            className = adNetwork.getVideoInterstitialClassName();
            if (className != null) {
                classNames.add(className);
            }
        }

        CreativeParser parser = new CreativeParser(settings, adapterConfigs, classNames);
        parser.setCreativeParseListener(creativeParseCallback);

        final List<AdResponse2> creatives;

        try {
            creatives = parser.parse(response.getJson());
        } catch (JSONException e) {
            state = AdState.NOT_LOADED;

            LogEvent event =
                    ((FullscreenVideoLogEventBuilder) newLogEventBuilder(FullscreenVideoLogEventBuilder.Event.FAILED_MAKE_AD_CONFIG)
                            .setErrorCode(LorlevikErrorCode.WRONG_CONFIGURATION))
                            .setStackTrace(Log.getStackTraceString(e))
                            .build();
            logRecorder.addEvent(event);
            logIfDebug(event);

            if (listener != null) {
                listener
                        .onFailedToLoad(mediaId, spotId, LorlevikErrorCode.WRONG_CONFIGURATION);
            }
            return;
        }

        if (creatives.size() == 0) {
            state = AdState.NOT_LOADED;

            LogEvent event =
                    newLogEventBuilder(FullscreenVideoLogEventBuilder.Event.FAILED_MAKE_AD_CONFIG)
                            .setErrorCode(LorlevikErrorCode.WRONG_CONFIGURATION)
                            .build();
            logRecorder.addEvent(event);
            logIfDebug(event);

            if (listener != null) {
                listener
                        .onFailedToLoad(mediaId, spotId, LorlevikErrorCode.WRONG_CONFIGURATION);
            }
            return;
        }

        // An empty result is stored as null, so show and isReady see no adapters.
        this.adapters = createAdapters(creatives);
        if (this.adapters.size() == 0) {
            this.adapters = null;
            state = AdState.NOT_LOADED;
            LogEvent event =
                    newLogEventBuilder(FullscreenVideoLogEventBuilder.Event.FAILED_MAKE_ADAPTERS)
                            .setErrorCode(LorlevikErrorCode.WRONG_CONFIGURATION)
                            .build();
            logRecorder.addEvent(event);
            logIfDebug(event);
            if (listener != null) {
                listener
                        .onFailedToLoad(mediaId, spotId, LorlevikErrorCode.WRONG_CONFIGURATION);
            }
            return;
        }

        // REQUEST_LORLEVIK is logged once per load, with the highest-priority adapter. loadAdapter
        // logs REQUEST_ADNW separately for each adapter it tries.
        this.adapterIndex = 0;

        // Logged before loadAdapter, so REQUEST_LORLEVIK comes before the first REQUEST_ADNW.
        final AdapterAd firstAdapter = adapters.get(this.adapterIndex);
        LogEvent event =
                newLogEventBuilder(FullscreenVideoLogEventBuilder.Event.REQUEST_LORLEVIK)
                        .setAdapter(firstAdapter)
                        .setCreative(firstAdapter.getCreative())
                        .build();
        logRecorder.addEvent(event);
        logIfDebug(event);

        this.loadAdapter(this.adapters, this.adapterIndex);
    }

    /**
     * Builds one adapter per creative and skips any whose construction throws, after logging
     * CREATIVE_PARSE_ERROR. It then sorts by ascending priority value: for example, priorities 2,
     * 1, 1 come out as 1, 1, 2, and because Collections.sort is stable the two 1s keep their
     * response order. The result may be shorter than creatives, or empty.
     */
    @VisibleForTesting
    List<AdapterAd> createAdapters(List<AdResponse2> creatives) {
        List<AdapterAd> adapters = new ArrayList<>();
        for (AdResponse2 creative : creatives) {
            try {
                // Uses whatever Activity is held at this moment, which is null if none is set.
                AdapterAd adapter =
                        new AdapterAd(creative, activityRef.get(), settings.isTestMode(),
                                settings.isDebugMode(), this, targeting, settings, adapterOptions);
                adapters.add(adapter);
            } catch (Throwable e) {
                // Unwraps a reflective constructor failure so that an
                // AdnetworkCreativeParseException thrown inside it keeps its own error code; any
                // other failure is logged as WRONG_CONFIGURATION.
                if (e instanceof InvocationTargetException) {
                    e = ((InvocationTargetException) e).getTargetException();
                }

                LogEvent event;
                if (e instanceof AdnetworkCreativeParseException) {
                    event =
                            newLogEventBuilder(FullscreenVideoLogEventBuilder.Event.CREATIVE_PARSE_ERROR)
                                    .setErrorCode(((AdnetworkCreativeParseException) e).errorCode)
                                    .setCreative(creative)
                                    .setStackTrace(Log.getStackTraceString(e))
                                    .build();
                } else {
                    event =
                            newLogEventBuilder(FullscreenVideoLogEventBuilder.Event.CREATIVE_PARSE_ERROR)
                                    .setErrorCode(LorlevikErrorCode.WRONG_CONFIGURATION)
                                    .setCreative(creative)
                                    .setStackTrace(Log.getStackTraceString(e))
                                    .build();
                }

                logRecorder.addEvent(event);
                logIfDebug(event);
            }
        }
        Collections.sort(adapters, new Comparator<AdapterAd>() {
            @Override
            public int compare(AdapterAd o1, AdapterAd o2) {
                if (o1.getCreative().getPriority() < o2.getCreative().getPriority()) {
                    return -1;
                }
                return o1.getCreative().getPriority() == o2.getCreative().getPriority() ? 0 : 1;
            }
        });
        return adapters;
    }

    /**
     * Fills the fields every event shares: media and spot ids, the data provider, the latest
     * advertisingInfo (null before the first fetch), the shared LatencyManager and, once load has
     * stored it, the targeting.
     */
    private FullscreenVideoLogEventBuilder newLogEventBuilder(FullscreenVideoLogEventBuilder.Event event) {
        FullscreenVideoLogEventBuilder builder =
                new FullscreenVideoLogEventBuilder(ENDPOINT_TYPE, event)
                        .setMediaId(new MediaId(mediaId, spotId))
                        .setDataProvider(this.dataProvider)
                        .setAdInfo(advertisingInfo)
                        .setLatencyManager(LatencyManager.getInstance());

        if (targeting != null) {
            builder.setUserTargetingInfo(targeting);
        }
        return builder;
    }

    /**
     * Starts one adapter and logs REQUEST_ADNW after calling load; the outcome comes back as
     * onAdapterLoaded or onAdapterFailedToLoad. A missing adapter or Activity ends the whole load
     * with ILLEGAL_STATE and no further failover.
     */
    @VisibleForTesting
    void loadAdapter(List<AdapterAd> adapters, int index) {
        if (destroyed) {
            return;
        }
        AdapterAd adapterAd = adapters.get(index);
        Activity activity = activityRef.get();
        if (adapterAd == null || activity == null) {
            state = AdState.NOT_LOADED;
            if (listener != null) {
                listener.onFailedToLoad(mediaId, spotId, LorlevikErrorCode.ILLEGAL_STATE);
            }
            return;
        }
        adapterAd.load(activity);
        LogEvent event =
                newLogEventBuilder(FullscreenVideoLogEventBuilder.Event.REQUEST_ADNW)
                        .setCreative(adapterAd.getCreative())
                        .setAdapter(adapterAd)
                        .build();
        logRecorder.addEvent(event);
        logIfDebug(event);
    }

    // 以下はAdapterListenerのimplementです

    @Override
    public void onAdapterLoaded(AdapterAd adapter) {
        if (destroyed) {
            return;
        }
        try {
            // A callback from an adapter other than the one at adapterIndex, or one arriving
            // outside LOADING, is ignored, so a late answer from an adapter that was already
            // failed over cannot mark the load ready.
            if (state == AdState.LOADING && adapter == this.adapters.get(adapterIndex)) {
                state = AdState.LOADED;
                LogEvent event =
                        newLogEventBuilder(FullscreenVideoLogEventBuilder.Event.READY)
                                .setCreative(adapter.getCreative())
                                .setAdapter(adapter)
                                .setResponseTime(elapsedSince(requestTime))
                                .build();
                logRecorder.addEvent(event);
                logIfDebug(event);
                if (listener != null) {
                    listener.onLoaded(mediaId, spotId);
                }
            }
        } catch (Exception e) {
            logCrash(e);
            throw e;
        }
    }

    @Override
    public void onAdapterFailedToLoad(
            AdapterAd adapter, LorlevikErrorCode errorCode, @Nullable String adnErrorCode,
            @NonNull FullscreenVideoLogEventBuilder.ExtraCreativeInfo info) {
        if (destroyed) {
            return;
        }
        try {
            // Logs FAILED_READY, then fails over to the next adapter or gives up after the last.
            // Example with three adapters: a failure at index 0 or 1 advances to 1 or 2 and loads
            // it. At index 2, size-1 = 2 <= 2, so NOFILL is logged, state returns to NOT_LOADED
            // and the listener gets NO_ADS whatever the adapter's own error was.
            if (state == AdState.LOADING && adapter == adapters.get(adapterIndex)) {
                LogEvent event =
                        newLogEventBuilder(
                                FullscreenVideoLogEventBuilder.Event.FAILED_READY)
                                .setCreative(adapter.getCreative())
                                .setAdapter(adapter)
                                .setErrorCode(errorCode)
                                .setAdnwErrorCode(adnErrorCode)
                                .setResponseTime(elapsedSince(requestTime))
                                .setExtraCreativeInfo(info)
                                .build();
                logRecorder.addEvent(event);
                logIfDebug(event);

                if (this.adapters.size() - 1 <= this.adapterIndex) {
                    state = AdState.NOT_LOADED;
                    LogEvent nofill =
                            newLogEventBuilder(FullscreenVideoLogEventBuilder.Event.NOFILL)
                                    .setCreative(adapter.getCreative())
                                    .setAdapter(adapter)
                                    .setErrorCode(errorCode)
                                    .setAdnwErrorCode(adnErrorCode)
                                    .build();
                    logRecorder.addEvent(nofill);
                    logIfDebug(nofill);

                    if (listener != null) {
                        listener.onFailedToLoad(mediaId, spotId, LorlevikErrorCode.NO_ADS);
                    }
                } else {
                    adapterIndex += 1;
                    loadAdapter(adapters, adapterIndex);
                }
            }
        } catch (Exception e) {
            logCrash(e);
            throw e;
        }
    }

    @Override
    public void onAdapterFailedToPlay(
            AdapterAd adapter,
            LorlevikErrorCode errorCode,
            String adnErrorCode,
            @NonNull FullscreenVideoLogEventBuilder.ExtraCreativeInfo info) {
        if (destroyed) {
            return;
        }
        try {
            // Accepted in LOADED or PLAY, so a failure either before or during playback ends in
            // NOT_LOADED and onFailedToPlay with the adapter's error code. An exception here is
            // only logged as CRASH and not rethrown.
            if ((state == AdState.LOADED || state == AdState.PLAY)
                    && adapter == adapters.get(adapterIndex)) {
                state = AdState.NOT_LOADED;
                LogEvent event =
                        newLogEventBuilder(FullscreenVideoLogEventBuilder.Event.FAILED_PLAY)
                                .setCreative(adapter.getCreative())
                                .setAdapter(adapter)
                                .setErrorCode(errorCode)
                                .setAdnwErrorCode(adnErrorCode)
                                .setExtraCreativeInfo(info)
                                .build();
                logRecorder.addEvent(event);
                logIfDebug(event);

                if (listener != null) {
                    listener.onFailedToPlay(mediaId, spotId, errorCode);
                }
            }
        } catch (Exception e) {
            logCrash(e);
        }
    }

    @Override
    public void onAdapterStarted(AdapterAd adapter) {
        if (destroyed) {
            return;
        }
        try {
            // The LOADED → PLAY step; click, reward and close are honoured only in PLAY. For
            // creatives of type ADNW, the creative's message is also sent as a tracking event
            // before START is logged.
            if (state == AdState.LOADED && adapter == adapters.get(adapterIndex)) {
                state = AdState.PLAY;
                if (adapter.getCreative().getType() == AdResponse2.AdSourceType.ADNW) {
                    new AdEventTracker().sendTrackingEvent(adapter.getCreative().getMessage());
                }
                LogEvent event =
                        newLogEventBuilder(FullscreenVideoLogEventBuilder.Event.START)
                                .setCreative(adapter.getCreative())
                                .setAdapter(adapter)
                                .build();
                logRecorder.addEvent(event);
                logIfDebug(event);

                if (listener != null) {
                    listener.onStarted(mediaId, spotId);
                }
            }
        } catch (Exception e) {
            logCrash(e);
        }
    }

    @Override
    public void onAdapterOpened(AdapterAd adapter) {
        if (destroyed) {
            return;
        }
        // Only forwards to the listener, with no event and no state change; honoured only in
        // LOADED, before onAdapterStarted moves the state on.
        if (state == AdState.LOADED && adapter == adapters.get(adapterIndex)) {
            if (listener != null) {
                listener.onOpened(mediaId, spotId);
            }
        }
    }

    @Override
    public void onAdapterClicked(AdapterAd adapter) {
        if (destroyed) {
            return;
        }
        try {
            // Logs CLICK during playback only; the listener is not told, and an exception is
            // logged without being rethrown.
            if (state == AdState.PLAY && adapter == adapters.get(adapterIndex)) {
                LogEvent event =
                        newLogEventBuilder(FullscreenVideoLogEventBuilder.Event.CLICK)
                                .setCreative(adapter.getCreative())
                                .setAdapter(adapter)
                                .build();
                logRecorder.addEvent(event);
                logIfDebug(event);
            }
        } catch (Exception e) {
            logCrash(e);
        }
    }

    @Override
    public void onAdapterClosed(AdapterAd adapter) {
        if (destroyed) {
            return;
        }
        try {
            // Ends playback and returns to NOT_LOADED so a new load is accepted; adapters and
            // adapterIndex keep their values until the next loadCreatives replaces them.
            if (state == AdState.PLAY && adapter == adapters.get(adapterIndex)) {
                state = AdState.NOT_LOADED;
                LogEvent event =
                        newLogEventBuilder(FullscreenVideoLogEventBuilder.Event.CLOSE)
                                .setCreative(adapter.getCreative())
                                .setAdapter(adapter)
                                .build();
                logRecorder.addEvent(event);
                logIfDebug(event);

                if (listener != null) {
                    listener.onClosed(mediaId, spotId);
                }
            }
        } catch (Exception e) {
            logCrash(e);
            throw e;
        }
    }

    @Override
    public void onAdapterRewarded(AdapterAd adapter) {
        if (destroyed) {
            return;
        }
        try {
            // Logs COMPLETE and calls onShouldReward, only in PLAY; state stays PLAY, so the close
            // callback can still follow.
            if (state == AdState.PLAY && adapter == adapters.get(adapterIndex)) {
                LogEvent event =
                        newLogEventBuilder(FullscreenVideoLogEventBuilder.Event.COMPLETE)
                                .setCreative(adapter.getCreative())
                                .setAdapter(adapter)
                                .build();
                logRecorder.addEvent(event);
                logIfDebug(event);

                if (listener != null) {
                    listener.onShouldReward(mediaId, spotId);
                }
            }
        } catch (Exception e) {
            logCrash(e);
            throw e;
        }
    }

    /**
     * Every event is recorded regardless; this only decides whether it is also printed, based on
     * the settings' debug mode.
     */
    private void logIfDebug(LogEvent event) {
        if (!isDebugMode()) {
            return;
        }
        event.logMessage();
    }

    /**
     * Used by the public methods and callbacks before they rethrow or swallow an exception.
     */
    private void logCrash(Exception e) {
        LogEvent event =
                newLogEventBuilder(FullscreenVideoLogEventBuilder.Event.CRASH)
                        .setStackTrace(Log.getStackTraceString(e))
                        .build();
        logRecorder.addEvent(event);
        logIfDebug(event);
    }

    /**
     * Null when no request time is recorded; otherwise milliseconds since then, e.g. a request at
     * 10000 with now at 10450 gives 450.
     */
    private Long elapsedSince(@Nullable Long time) {
        if (time == null) {
            return null;
        }
        return System.currentTimeMillis() - time;
    }

    /**
     * Results delivered to the app, each tagged with this controller's media and spot ids; every
     * call is skipped when no listener is set.
     */
    public interface FullscreenVideoListener {
        void onLoaded(String mediaId, String spotId);

        void onFailedToLoad(String mediaId, String spotId, LorlevikErrorCode reason);

        void onFailedToPlay(String mediaId, String spotId, LorlevikErrorCode reason);

        void onStarted(String mediaId, String spotId);

        void onOpened(String mediaId, String spotId);

        void onShouldReward(String mediaId, String spotId);

        void onClosed(String mediaId, String spotId);
    }

    /**
     * Application context of the last Activity given to setActivity; null before that and after
     * destroy.
     */
    @Nullable
    private Context context;

    /**
     * Stored by load and reused by createAdapters and every later log event.
     */
    @Nullable
    private LorlevikAdRequestTargeting targeting;

    /**
     * Passed to each AdapterAd built in createAdapters.
     */
    @NonNull
    private final AdapterAd.FullscreenAdapterOptions adapterOptions;
}
