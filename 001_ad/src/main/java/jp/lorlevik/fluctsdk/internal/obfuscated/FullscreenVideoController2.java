/*
 * Drives one fullscreen video ad slot through a priority-ordered fallback chain of ad network
 * adapters. load builds one adapter per creative through the factory, sorts them and loads the
 * first; each load failure moves to the next, and failure of the last one reports NO_ADS. The
 * state field and adapterIndex gate every adapter callback, so events from a non-current adapter
 * or at the wrong stage are dropped. setActivity must be called before load and play, because
 * adapters are created, loaded and shown only with the weakly held activity. Each step is added to
 * the recorder as a log event, and printed only in debug mode.
 */
package jp.lorlevik.fluctsdk.internal.obfuscated;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.lorlevik.fluctsdk.LorlevikAdRequestTargeting;
import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.shared.AdnetworkCreativeParseException;
import jp.lorlevik.fluctsdk.shared.AdvertisingInfo;
import jp.lorlevik.fluctsdk.shared.MediaId;
import jp.lorlevik.fluctsdk.shared.fullscreenads.FullscreenVideoSettings;
import jp.lorlevik.fluctsdk.shared.logevent.FullscreenVideoLogEventBuilder;
import jp.lorlevik.fluctsdk.shared.logevent.LatencyManager;
import jp.lorlevik.fluctsdk.shared.logevent.LogEvent;
import jp.lorlevik.fluctsdk.shared.logevent.LogEventDataProvider;
import jp.lorlevik.fluctsdk.shared.logevent.LogEventRecorder;

public class FullscreenVideoController2 implements AdapterAd.AdapterListener {

    /**
     * Events which the controller can emit to listeners
     */
    public interface Listener {

        /**
         * Called when an ad has been loaded
         */
        void onLoaded(String unitId, String groupId);

        /**
         * Loading failed. Maybe NO_ADS, WRONG_CONFIGURATION or ILLEGAL_STATE
         */
        void onFailedToLoad(String unitId, String groupId, LorlevikErrorCode error);

        /**
         * Called when ad playback has started
         */
        void onStarted(String unitId, String groupId);

        /**
         * Called when ad playback failed for some reason.
         */
        void onFailedToPlay(String unitId, String groupId, LorlevikErrorCode error);

        /**
         * Called just after ad is shown
         */
        void onOpened(String unitId, String groupId);

        /**
         * Called when playback completed and the user should be rewarded
         */
        void onShouldReward(String unitId, String groupId);

        /**
         * Called when the ad has been closed
         */
        void onClosed(String unitId, String groupId);

        /**
         * Called when the ad has been clicked
         */
        void onClicked(String unitId, String groupId);
    }

    /**
     * Every log event from this controller is tagged with the rewarded endpoint type, whatever the
     * settings say.
     */
    private static final FullscreenVideoLogEventBuilder.EndpointType endpointType =
    FullscreenVideoLogEventBuilder.EndpointType.REWARDED;

    /**
     * Forward moves: loadAdapter sets LOADING, onAdLoaded sets LOADED, onAdStarted sets PLAY. Back
     * to NOT_LOADED: onAdClosed, onAdPlayFailed, or a load failure of the last adapter.
     */
    enum State {
        NOT_LOADED,
        LOADING,
        LOADED,
        PLAY,
    }

    @NonNull
    private final String unitId;

    @NonNull
    private final String groupId;

    @NonNull
    private final LogEventDataProvider dataProvider;

    @NonNull
    private final LogEventRecorder recorder;

    @NonNull
    private final AdapterFactory adapterFactory;

    /**
     * Held weakly so the controller does not keep the activity alive. If it is unset or collected,
     * createAdapters builds nothing, which load reports as WRONG_CONFIGURATION, and play reports
     * ILLEGAL_STATE.
     */
    @Nullable
    private WeakReference<Activity> activityRef;

    /**
     * Null until a load creates at least one adapter. A load whose creatives produce no adapters
     * resets it to null, while a load with an empty creative list leaves it unchanged.
     */
    @Nullable
    private List<AdapterAd> adapters;

    @Nullable
    private LorlevikAdRequestTargeting targeting;

    @NonNull
    private final FullscreenVideoSettings settings;

    @Nullable
    private AdvertisingInfo adInfo;

    /**
     * Starts at -1 and is set to 0 by load right after adapters is filled, so any code that checks
     * adapters for null sees a valid index. Only onAdLoadFailed advances it.
     */
    private int adapterIndex; // index in adapters

    private State state;

    @Nullable
    private Listener listener;

    @NonNull
    private final TrackingDispatcher trackingDispatcher;

    public FullscreenVideoController2(@NonNull final String unitId,
                                      @NonNull final String groupId,
                                      @NonNull final FullscreenVideoSettings settings,
                                      @Nullable final LorlevikAdRequestTargeting targeting,
                                      @NonNull final LogEventDataProvider dataProvider,
                                      @NonNull final LogEventRecorder recorder,
                                      @Nullable final AdvertisingInfo adInfo,
                                      @NonNull final Listener listener,
                                      @NonNull final AdapterFactory adapterFactory,
                                      @NonNull final TrackingDispatcher trackingDispatcher) {
        this.unitId = unitId;
        this.groupId = groupId;
        this.settings = settings;
        this.targeting = targeting;
        this.dataProvider = dataProvider;
        this.recorder = recorder;
        this.adInfo = adInfo;
        this.adapterIndex = -1;
        this.state = State.NOT_LOADED;
        this.listener = listener;
        this.adapterFactory = adapterFactory;
        this.trackingDispatcher = trackingDispatcher;
    }

    /**
     * Create adapters for the creatives, sorted by priority.
     * @param creatives to be loaded
     * @return adapter list
     */
    @VisibleForTesting
    List<AdapterAd> createAdapters(@NonNull final List<AdResponse2> creatives) {
        // Returns an empty list, without logging anything, when no activity is available.
        final List<AdapterAd> adapters = new ArrayList<>();
        if (activityRef == null) {
            return adapters;
        }

        final Activity activity = activityRef.get();
        if (activity == null) {
            return adapters;
        }

        for (final AdResponse2 creative : creatives) {
            // A creative whose adapter cannot be built is logged as CREATIVE_PARSE_ERROR and
            // skipped, so the remaining creatives still get adapters.
            try {
                adapters.add(adapterFactory.create(
                        creative,
                        activity,
                        this.settings.isTestMode(),
                        this.settings.isDebugMode(),
                        this,
                        this.targeting,
                        this.settings
                ));
            } catch (Throwable t) {
                final LogEvent event;
                // Unwrapping InvocationTargetException first lets the parse-exception check see
                // the real cause and keep its specific error code. Every other failure is logged
                // as WRONG_CONFIGURATION.
                if (t instanceof InvocationTargetException) {
                    t = ((InvocationTargetException) t).getTargetException();
                }
                if (t instanceof AdnetworkCreativeParseException) {
                    event = createLogEventBuilder(FullscreenVideoLogEventBuilder.Event.CREATIVE_PARSE_ERROR)
                            .setErrorCode(((AdnetworkCreativeParseException) t).errorCode)
                            .setCreative(creative)
                            .setStackTrace(Log.getStackTraceString(t))
                            .build();
                } else {
                    event = createLogEventBuilder(FullscreenVideoLogEventBuilder.Event.CREATIVE_PARSE_ERROR)
                            .setErrorCode(LorlevikErrorCode.WRONG_CONFIGURATION)
                            .setCreative(creative)
                            .setStackTrace(Log.getStackTraceString(t))
                            .build();
                }
                this.recorder.addEvent(event);
                logEvent(event);
            }
        }

        // Sorts in ascending order, so the smallest priority value loads first: priorities 3, 1, 2
        // are tried as 1, 2, 3. Collections.sort is stable, so creatives with equal priority keep
        // their given order.
        Collections.sort(adapters, new Comparator<AdapterAd>() {
            @Override
            public int compare(@NonNull final AdapterAd a, @NonNull final AdapterAd b) {
                return Integer.compare(a.getCreative().getPriority(), b.getCreative().getPriority());
            }
        });

        return adapters;
    }

    /**
     * Create adapters and load first one
     * @param creatives to be loaded
     */
    public void load(@NonNull final List<AdResponse2> creatives) {
        // An empty creative list is reported at once as a configuration failure. No adapters are
        // built, and neither state nor adapters changes.
        if (creatives.size() == 0) {
            final LogEvent event = createLogEventBuilder(FullscreenVideoLogEventBuilder.Event.FAILED_MAKE_AD_CONFIG)
                    .setErrorCode(LorlevikErrorCode.WRONG_CONFIGURATION)
                    .build();
            this.recorder.addEvent(event);
            logEvent(event);

            if (this.listener != null) { this.listener.onFailedToLoad(unitId, groupId, LorlevikErrorCode.WRONG_CONFIGURATION); }
            return;
        }

        adapters = createAdapters(creatives);
        // If every creative failed to build, adapters is reset to null before WRONG_CONFIGURATION
        // is reported. That way play reports NOT_READY and isAdapterReady returns false.
        if (adapters.size() == 0) {
            adapters = null;
            final LogEvent event = createLogEventBuilder(FullscreenVideoLogEventBuilder.Event.FAILED_MAKE_ADAPTERS)
                    .setErrorCode(LorlevikErrorCode.WRONG_CONFIGURATION)
                    .build();
            this.recorder.addEvent(event);
            logEvent(event);

            if (this.listener != null) { this.listener.onFailedToLoad(unitId, groupId, LorlevikErrorCode.WRONG_CONFIGURATION); }
            return;
        }

        // Loading starts at the highest-priority adapter. Later adapters are reached only through
        // onAdLoadFailed.
        adapterIndex = 0;
        loadAdapter(adapters, 0);
    }

    public boolean isDebugMode() {
        return this.settings.isDebugMode();
    }

    /**
     * Show the ad of the current adapter.
     */
    public void play() {
        // Shows whichever adapter adapterIndex points to, without checking state. NOT_READY is
        // reported only when load never produced adapters, and a missing activity gives
        // ILLEGAL_STATE. Any exception is recorded as a crash event and then rethrown to the
        // caller.
        try {

            if (this.adapters == null) {
                if (this.listener != null) { this.listener.onFailedToPlay(unitId, groupId, LorlevikErrorCode.NOT_READY); }
            } else {

                if (activityRef == null) {
                    if (this.listener != null) {
                        this.listener.onFailedToPlay(unitId, groupId, LorlevikErrorCode.ILLEGAL_STATE);
                    }
                } else {

                    final Activity activity = activityRef.get();
                    if (activity != null) {
                        adapters.get(adapterIndex).show(activity);
                    } else {
                        if (this.listener != null) {
                            this.listener.onFailedToPlay(unitId, groupId, LorlevikErrorCode.ILLEGAL_STATE);
                        }
                    }
                }
            }
        } catch (final Exception ex) {
            recordCrash(ex);
            throw ex;
        }

    }

    @VisibleForTesting
    void loadAdapter(@NonNull final List<AdapterAd> adapters, final int index) {

        // With no activity set, the listener gets ILLEGAL_STATE, and state is not changed and no
        // REQUEST_ADNW event is logged.
        if (activityRef == null) {
            if (this.listener != null) {
                this.listener.onFailedToLoad(unitId, groupId, LorlevikErrorCode.ILLEGAL_STATE);
            }
        } else {

            final AdapterAd adapter = adapters.get(index);
            final Activity activity = activityRef.get();
            final LogEvent event;
            if (adapter != null && activity != null) {
                // State becomes LOADING before adapter.load is called. Otherwise an adapter that
                // calls onAdLoaded or onAdLoadFailed synchronously inside load would be rejected
                // by those callbacks' state check.
                this.state = State.LOADING;
                adapter.load(activity);

                // REQUEST_ADNW is added after load returns. For an adapter that answers
                // synchronously, it therefore lands in the recorder after the READY or
                // FAILED_READY event.
                event = createLogEventBuilder(FullscreenVideoLogEventBuilder.Event.REQUEST_ADNW)
                        .setCreative(adapter.getCreative())
                        .setAdapter(adapter)
                        .build();
                this.recorder.addEvent(event);
                logEvent(event);
            } else {
                if (this.listener != null) {
                    this.listener.onFailedToLoad(unitId, groupId, LorlevikErrorCode.ILLEGAL_STATE);
                }
            }
        }
    }

    /**
     * Each event carries the unit and group ids, the data provider, the advertising info and the
     * shared latency manager. User targeting is added only when it was given.
     */
    private FullscreenVideoLogEventBuilder createLogEventBuilder(@NonNull final FullscreenVideoLogEventBuilder.Event event) {
        final FullscreenVideoLogEventBuilder builder = new FullscreenVideoLogEventBuilder(endpointType, event)
                .setMediaId(new MediaId(unitId, groupId))
                .setDataProvider(dataProvider)
                .setAdInfo(adInfo)
                .setLatencyManager(LatencyManager.getInstance());

        if (targeting != null) {
            builder.setUserTargetingInfo(targeting);
        }
        return builder;
    }

    /**
     * Callers add each event to the recorder before calling this, so this method only decides
     * whether the event is also printed, which happens only in debug mode.
     */
    private void logEvent(@NonNull final LogEvent event) {
        if (!isDebugMode()) { return; }
        event.logMessage();
    }

    @VisibleForTesting
    void setActivityRef(@Nullable final WeakReference<Activity> activityRef) {
        this.activityRef = activityRef;
    }

    public void setActivity(@NonNull final Activity activity) {
        setActivityRef(new WeakReference<>(activity));
    }

    /**
     * Returns false when there are no adapters; otherwise it asks the current adapter. After every
     * adapter has failed to load, it is the last one that gets asked. Exceptions are recorded and
     * rethrown.
     */
    public boolean isAdapterReady() {
        try {
            return adapters != null && adapters.get(adapterIndex).isReady();
        } catch (final Exception e) {
            recordCrash(e);
            throw e;
        }
    }

    /// AdapterAd.AdapterListener

    @Override
    public void onAdLoaded(@NonNull final AdapterAd adapter) {
        try {

            // Accepts the event only while LOADING and only from the current adapter. A late
            // callback from an adapter already passed over is ignored.
            if (this.state != State.LOADING || this.adapters == null || adapter != adapters.get(adapterIndex))
                return;

            this.state = State.LOADED;
            final LogEvent event = createLogEventBuilder(FullscreenVideoLogEventBuilder.Event.READY)
                    .setCreative(adapter.getCreative())
                    .setAdapter(adapter)
                    .build();
            this.recorder.addEvent(event);
            logEvent(event);

            if (this.listener != null) { this.listener.onLoaded(unitId, groupId); }
        } catch (final Exception e) {
            recordCrash(e);
            throw e;
        }
    }

    @Override
    public void onAdLoadFailed(@NonNull final AdapterAd adapter,
                               final LorlevikErrorCode error,
                               @Nullable final String adnwErrorCode,
                               @NonNull final FullscreenVideoLogEventBuilder.ExtraCreativeInfo info) {
        try {
            if (this.state != State.LOADING || this.adapters == null || adapter != adapters.get(adapterIndex))
                return;

            final LogEvent event = createLogEventBuilder(FullscreenVideoLogEventBuilder.Event.FAILED_READY)
                    .setCreative(adapter.getCreative())
                    .setAdapter(adapter)
                    .setErrorCode(error)
                    .setAdnwErrorCode(adnwErrorCode)
                    .setExtraCreativeInfo(info)
                    .build();
            this.recorder.addEvent(event);
            logEvent(event);

            // try again in case there are remaining adapters
            if ((this.adapters.size() - 1) <= this.adapterIndex) {
                // Reached when the failing adapter is the last one. With 3 adapters, a failure at
                // index 2 gives 2 <= 2 and ends here, while failures at 0 or 1 take the else
                // branch. NOFILL is logged in addition to FAILED_READY, and the listener hears
                // NO_ADS rather than the adapter's own error.
                this.state = State.NOT_LOADED;
                final LogEvent nofillEvent = createLogEventBuilder(FullscreenVideoLogEventBuilder.Event.NOFILL)
                        .setCreative(adapter.getCreative())
                        .setAdapter(adapter)
                        .setErrorCode(error)
                        .setAdnwErrorCode(adnwErrorCode)
                        .build();
                this.recorder.addEvent(nofillEvent);
                logEvent(nofillEvent);
                if (this.listener != null) {
                    this.listener.onFailedToLoad(unitId, groupId, LorlevikErrorCode.NO_ADS);
                }
            } else {
                // State stays LOADING, so the next adapter's result passes the callback check. A
                // synchronous failure of that adapter recurses back here through loadAdapter.
                this.adapterIndex += 1;
                loadAdapter(this.adapters, adapterIndex);
            }
        } catch (final Exception e) {
            recordCrash(e);
            throw e;
        }
    }

    @Override
    public void onAdStarted(@NonNull final AdapterAd adapter) {
        try {

            if (this.state != State.LOADED || this.adapters == null || adapter != adapters.get(adapterIndex))
                return;

            this.state = State.PLAY;

            // Only creatives whose source type is ADNW send their message through the tracker, and
            // they send it when playback starts.
            if (adapter.getCreative().getType() == AdResponse2.AdSourceType.ADNW) {
                this.trackingDispatcher.getTracker().sendTrackingEvent(adapter.getCreative().getMessage());
            }

            final LogEvent event = createLogEventBuilder(FullscreenVideoLogEventBuilder.Event.START)
                    .setCreative(adapter.getCreative())
                    .setAdapter(adapter)
                    .build();
            this.recorder.addEvent(event);
            logEvent(event);

            if (this.listener != null) { this.listener.onStarted(unitId, groupId); }
        } catch (final Exception e) {
            // The exception is recorded but not rethrown here, unlike in onAdLoaded,
            // onAdLoadFailed, onAdCompleted and onAdClosed.
            recordCrash(e);
        }
    }

    @Override
    public void onAdPlayFailed(@NonNull final AdapterAd adapter,
                               final LorlevikErrorCode error,
                               final String adnwErrorCode,
                               @NonNull final FullscreenVideoLogEventBuilder.ExtraCreativeInfo info) {
        try {
            // A play failure is accepted both before and after start, in LOADED or PLAY. It
            // returns the slot to NOT_LOADED, so a new load is needed before the next play. The
            // adapter's own error code is passed straight to the listener.
            if (!(this.state == State.LOADED || this.state == State.PLAY) || this.adapters == null || adapter != adapters.get(adapterIndex))
                return;

            this.state = State.NOT_LOADED;

            final LogEvent event = createLogEventBuilder(FullscreenVideoLogEventBuilder.Event.FAILED_PLAY)
                    .setCreative(adapter.getCreative())
                    .setAdapter(adapter)
                    .setErrorCode(error)
                    .setAdnwErrorCode(adnwErrorCode)
                    .setExtraCreativeInfo(info)
                    .build();
            this.recorder.addEvent(event);
            logEvent(event);

            if (this.listener != null) {
                this.listener.onFailedToPlay(unitId, groupId, error);
            }
        } catch (final Exception e) {
            recordCrash(e);
        }
    }

    @Override
    public void onAdOpened(@NonNull final AdapterAd adapter) {

        // Opened is accepted only in LOADED, that is before onAdStarted moves the state to PLAY.
        // An open reported after start is dropped. No log event is recorded for it.
        if (this.state != State.LOADED || this.adapters == null || adapter != adapters.get(adapterIndex))
            return;

        if (this.listener != null) { this.listener.onOpened(unitId, groupId); }
    }

    @Override
    public void onAdClicked(@NonNull final AdapterAd adapter) {
        try {

            // Clicks count only during PLAY, so a click reported before onAdStarted or after
            // onAdClosed is ignored.
            if (this.state != State.PLAY || this.adapters == null || adapter != adapters.get(adapterIndex))
                return;

            final LogEvent event = createLogEventBuilder(FullscreenVideoLogEventBuilder.Event.CLICK)
                    .setCreative(adapter.getCreative())
                    .setAdapter(adapter)
                    .build();
            this.recorder.addEvent(event);
            logEvent(event);

            if (this.listener != null) { this.listener.onClicked(unitId, groupId); }
        } catch (final Exception e) {
            recordCrash(e);
        }
    }

    @Override
    public void onAdCompleted(@NonNull final AdapterAd adapter) {
        try {

            // Completion signals the reward but leaves the state at PLAY, so the later onAdClosed
            // from the same adapter still passes its check.
            if (this.state != State.PLAY || this.adapters == null || adapter != adapters.get(adapterIndex))
                return;

            final LogEvent event = createLogEventBuilder(FullscreenVideoLogEventBuilder.Event.COMPLETE)
                    .setCreative(adapter.getCreative())
                    .setAdapter(adapter)
                    .build();
            this.recorder.addEvent(event);
            logEvent(event);

            if (this.listener != null) {
                this.listener.onShouldReward(unitId, groupId);
            }
        } catch (final Exception e) {
            recordCrash(e);
            throw e;
        }
    }

    @Override
    public void onAdClosed(@NonNull final AdapterAd adapter) {
        try {

            if (this.state != State.PLAY || this.adapters == null || adapter != adapters.get(adapterIndex))
                return;

            // After this, further callbacks from the adapter are ignored until another load.
            // adapters and adapterIndex are kept, so isAdapterReady still asks the adapter that
            // was just shown.
            this.state = State.NOT_LOADED;

            final LogEvent event = createLogEventBuilder(FullscreenVideoLogEventBuilder.Event.CLOSE)
                    .setCreative(adapter.getCreative())
                    .setAdapter(adapter)
                    .build();
            this.recorder.addEvent(event);
            logEvent(event);

            if (this.listener != null) {
                this.listener.onClosed(unitId, groupId);
            }
        } catch (final Exception e) {
            recordCrash(e);
            throw e;
        }
    }

    /**
     * Only records a CRASH event with the stack trace. Each caller decides whether the exception
     * then propagates.
     */
    private void recordCrash(@NonNull final Exception e) {
        final LogEvent event = createLogEventBuilder(FullscreenVideoLogEventBuilder.Event.CRASH)
                .setStackTrace(Log.getStackTraceString(e))
                .build();
        this.recorder.addEvent(event);
        logEvent(event);
    }
}
