/*
 * Initializes Open Measurement for banner ads and hands the listener an AdExtras to use. With
 * banner OM on, initialize starts the measurement's initialization, whose outcome reaches the
 * listener only when the measurement calls callback. With banner OM off, it reports success at
 * once. Both paths end in notifyResult: a non-null error gives InitFailure, and otherwise
 * InitSuccess carries an OmidAdSession when banner OM is on or a NoOpAdSession when it is off.
 * OpenMeasurementFactory lets tests replace the measurement and the flag.
 */
package jp.lorlevik.fluctsdk.internal.obfuscated;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import jp.lorlevik.fluctsdk.Lorlevik;
import jp.lorlevik.fluctsdk.shared.network.AdEventTracker;
import jp.lorlevik.fluctsdk.shared.omsdk.LorlevikOpenMeasurement;

public class OpenMeasurementManager {
    @NonNull
    private final ResultListener listener;

    @NonNull
    private final OpenMeasurementFactory factory;

    @NonNull
    private final LorlevikOpenMeasurement openMeasurement;

    public OpenMeasurementManager(@NonNull Context context,
                                  @NonNull AdEventTracker tracker,
                                  @NonNull ResultListener listener)
    {
        this(context, tracker, listener, new OpenMeasurementFactory() {
            @NonNull
            @Override
            public LorlevikOpenMeasurement createMeasurement(@NonNull Context context, @NonNull AdEventTracker tracker, @NonNull LorlevikOpenMeasurement.Callback callback) {
                return new LorlevikOpenMeasurement(context, callback);
            }

            @Override
            public boolean isBannerOmsdkEnabled() {
                return Lorlevik.useBannerOmsdk();
            }
        });
    }

    @VisibleForTesting
    OpenMeasurementManager(@NonNull Context context,
                           @NonNull AdEventTracker tracker,
                           @NonNull ResultListener listener,
                           @NonNull OpenMeasurementFactory factory)
    {
        this.listener = listener;
        this.factory = factory;
        // callback is a field initializer, and Java runs those before this constructor body, so it
        // is already set here even though it is declared further down.
        this.openMeasurement = factory.createMeasurement(context, tracker, callback);
    }

    @VisibleForTesting
    final LorlevikOpenMeasurement.Callback callback = new LorlevikOpenMeasurement.Callback() {
        @Override
        public void onInitializeResult(@Nullable Throwable e) {
            notifyResult(e);
        }
    };

    public void initialize() {
        if (factory.isBannerOmsdkEnabled()) {
            openMeasurement.initializeIfNeeded();

        } else {
            notifyResult(null);
        }
    }

    /**
     * Reads the banner flag again instead of reusing the one from initialize, so the session kind
     * follows the flag at the time of the result. Example: a null error with the flag on gives
     * InitSuccess with an OmidAdSession; with the flag off, it gives a NoOpAdSession.
     */
    private void notifyResult(@Nullable Throwable e) {
        if (e != null) {
            listener.onResult(new InitResult.InitFailure(e));
        } else {
            AdExtras session = new NoOpAdSession();
            if (factory.isBannerOmsdkEnabled()) {
                session = new OmidAdSession(openMeasurement.createWebViewDisplayAdSessionContext());
            }
            listener.onResult(new InitResult.InitSuccess(session));
        }
    }

    @VisibleForTesting
    interface OpenMeasurementFactory {
        @NonNull
        LorlevikOpenMeasurement createMeasurement(@NonNull Context context, @NonNull AdEventTracker tracker, @NonNull LorlevikOpenMeasurement.Callback callback);

        boolean isBannerOmsdkEnabled();
    }

    public interface ResultListener {
        void onResult(@NonNull InitResult result);
    }

    /**
     * The private constructor keeps subclasses inside InitResult, so each result is either an
     * InitSuccess or an InitFailure.
     */
    public static abstract class InitResult {
        private InitResult() { }

        public static class InitSuccess extends InitResult {
            @NonNull
            private final AdExtras session;

            public InitSuccess(@NonNull AdExtras session) {
                this.session = session;
            }

            @NonNull
            public AdExtras getSession() {
                return session;
            }
        }

        public static class InitFailure extends InitResult {
            @NonNull
            private final Throwable error;

            public InitFailure(@NonNull Throwable cause){
                this.error = cause;
            }

            @NonNull
            public Throwable getError() {
                return error;
            }
        }
    }
}
