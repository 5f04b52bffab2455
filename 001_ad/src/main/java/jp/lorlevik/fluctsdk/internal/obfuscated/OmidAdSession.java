/*
 * Runs Open Measurement sessions for a WebView ad as a small state machine: InitialState, then
 * LoadedState after attachView, then ActiveState after the first finish, and IdleState after
 * reset. Each finish in ActiveState ends the current AdSession and builds a new one on the same
 * WebView. A call made in the wrong state goes to flushListeners, which tells each listener
 * onIllegalState and then resets, leaving the object in IdleState for good. All OM SDK calls go
 * through OmidFactory, which the public constructor fills with the library's static methods and
 * tests can replace. resolveJs does not depend on state.
 */
package jp.lorlevik.fluctsdk.internal.obfuscated;

import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.iab.omid.library.fluctjp.ScriptInjector;
import com.iab.omid.library.fluctjp.adsession.AdEvents;
import com.iab.omid.library.fluctjp.adsession.AdSession;
import com.iab.omid.library.fluctjp.adsession.AdSessionConfiguration;
import com.iab.omid.library.fluctjp.adsession.AdSessionContext;
import com.iab.omid.library.fluctjp.adsession.CreativeType;
import com.iab.omid.library.fluctjp.adsession.ImpressionType;
import com.iab.omid.library.fluctjp.adsession.Owner;
import com.iab.omid.library.fluctjp.adsession.Partner;

import java.util.ArrayList;
import java.util.List;

import jp.lorlevik.fluctsdk.shared.omsdk.LorlevikOpenMeasurement;

public class OmidAdSession implements AdExtras {
    @NonNull
    private final LorlevikOpenMeasurement.WebViewDisplayAdSession session;

    @NonNull
    private final OmidFactory factory;

    /**
     * Listeners are only added, never removed, and each one is told of every illegal call.
     */
    @NonNull
    private final List<AdExtras.AdSessionListener> listeners = new ArrayList<>();

    /**
     * Replaced on each transition, never mutated; package-visible for tests.
     */
    @NonNull
    @VisibleForTesting
    SessionState state = new SessionState.InitialState();

    public OmidAdSession(@NonNull LorlevikOpenMeasurement.WebViewDisplayAdSession session) {
        this(session, new OmidFactory() {
            @NonNull
            @Override
            public AdSession createSession(@NonNull AdSessionConfiguration configuration, @NonNull AdSessionContext context) {
                return AdSession.createAdSession(configuration, context);
            }

            @NonNull
            @Override
            public AdSessionConfiguration createConfiguration(@NonNull CreativeType creativeType, @NonNull ImpressionType impressionType, @NonNull Owner owner, @NonNull Owner mediaEventsOwner, boolean isolateVerificationScripts) {
                return AdSessionConfiguration.createAdSessionConfiguration(creativeType, impressionType, owner, mediaEventsOwner, isolateVerificationScripts);
            }

            @NonNull
            @Override
            public AdSessionContext createContext(@NonNull Partner partner, @NonNull WebView view, @Nullable String sid, @Nullable String authValue) {
                return AdSessionContext.a(partner, view, sid, authValue);
            }

            @NonNull
            @Override
            public AdEvents createAdEvents(@NonNull AdSession adSession) {
                return AdEvents.createAdEvents(adSession);
            }

            @NonNull
            @Override
            public String injectJs(@NonNull String script, @NonNull String html) {
                return ScriptInjector.injectScriptContentIntoHtml(script, html);
            }
        });
    }

    @VisibleForTesting
    OmidAdSession(@NonNull LorlevikOpenMeasurement.WebViewDisplayAdSession session, @NonNull OmidFactory factory) {
        this.session = session;
        this.factory = factory;
    }

    @NonNull
    private AdSession createSession(@NonNull WebView view) {
        return factory.createSession(createConfiguration(), createContext(view));
    }

    /**
     * Fixed settings: HTML display creative, impression counted on load, native owner for events,
     * no media-events owner, and verification scripts not isolated.
     */
    @NonNull
    private AdSessionConfiguration createConfiguration() {
        return factory.createConfiguration(CreativeType.HTML_DISPLAY, ImpressionType.LOADED, Owner.NATIVE, Owner.NONE, false);
    }

    /**
     * The partner comes from the wrapped display session, so every session built here reports the
     * same partner.
     */
    @NonNull
    private AdSessionContext createContext(@NonNull WebView view) {
        return factory.createContext(session.getPartner(), view, null, "");
    }

    @NonNull
    private AdEvents createAdEvents(AdSession adSession) {
        return factory.createAdEvents(adSession);
    }

    @NonNull
    private String injectJs(@NonNull String html) {
        return this.factory.injectJs(this.session.getJs(), html);
    }

    /**
     * Listeners hear first, then reset runs unless the state is already idle; from a state that
     * holds a session, reset calls d on it. Example: finish before attachView finds InitialState,
     * so every listener gets onIllegalState, and reset only sets IdleState because there is no
     * session.
     */
    private void flushListeners() {
        for (int count = 0; count < listeners.size(); ++count) {
            AdSessionListener listener = listeners.get(count);
            listener.onIllegalState();
        }
        if (!(state instanceof SessionState.IdleState)) {
            reset();
        }
    }

    /**
     * A closed set of states: the private constructor keeps subclasses inside OmidAdSession, and
     * each state holds what the next step needs.
     */
    @VisibleForTesting
    abstract static class SessionState {

        private SessionState() {
        }

        /**
         * Marks the two states that own an AdSession, LoadedState and ActiveState, which reset and
         * finish act on.
         */
        interface HasSession {
            @NonNull
            AdSession getSession();
        }

        /**
         * 初期状態
         */
        @VisibleForTesting
        static class InitialState extends SessionState {
        }

        /**
         * ロード済み、アクティブ前状態
         */
        public static class LoadedState extends SessionState implements HasSession {
            @NonNull
            private final AdSession session;

            @NonNull
            private final AdEvents adEvents;

            @NonNull
            private final WebView webView;

            public LoadedState(@NonNull AdSession session,
                               @NonNull AdEvents adEvents,
                               @NonNull WebView view) {
                this.session = session;
                this.adEvents = adEvents;
                this.webView = view;
            }

            @Override
            @NonNull
            public AdSession getSession() {
                return session;
            }

            @NonNull
            public AdEvents getAdEvents() {
                return adEvents;
            }

            @NonNull
            public WebView getWebView() {
                return webView;
            }
        }

        /**
         * Built either from a LoadedState, taking over its session, events and view, or from a
         * previous ActiveState, keeping only its WebView and taking a new session and new events.
         */
        static class ActiveState extends SessionState implements HasSession {
            @NonNull
            private final AdSession session;

            @NonNull
            private final AdEvents adEvents;

            @NonNull
            private final WebView webView;

            /**
             * 新規セッション用
             */
            public ActiveState(@NonNull ActiveState previous,
                               @NonNull AdSession session,
                               @NonNull AdEvents adEvents) {
                this.session = session;
                this.adEvents = adEvents;
                this.webView = previous.getWebView();
            }

            public ActiveState(@NonNull LoadedState state) {
                this.session = state.getSession();
                this.adEvents = state.getAdEvents();
                this.webView = state.getWebView();
            }

            @NonNull
            @Override
            public AdSession getSession() {
                return session;
            }

            @NonNull
            public AdEvents getAdEvents() {
                return adEvents;
            }

            @NonNull
            public WebView getWebView() {
                return webView;
            }
        }

        /**
         * 終了済み状態
         */
        public static class IdleState extends SessionState {
        }
    }

    /**
     * Valid only once, from InitialState. Any later call, including a second attach or one after
     * reset, flushes listeners and leaves the object idle.
     */
    @Override
    public void attachView(@NonNull WebView view) {
        if (!(state instanceof SessionState.InitialState)) {
            flushListeners();
            return;
        }

        AdSession session = this.createSession(view);
        session.e(view);

        AdEvents adEvents = createAdEvents(session);
        state = new SessionState.LoadedState(session, adEvents, view);

        session.i();
    }

    @Override
    public void addListener(@NonNull AdExtras.AdSessionListener listener) {
        listeners.add(listener);
    }

    /**
     * Returns the ad HTML with the session's OM script injected; it works in any state and leaves
     * state untouched.
     */
    @NonNull
    @Override
    public String resolveJs(@NonNull String ad) {
        return injectJs(ad);
    }

    /**
     * Can be called in any state. Only LoadedState and ActiveState hold a session, and d is called
     * on it. The state then becomes IdleState for good, because no method moves out of it.
     */
    @Override
    public void reset() {
        if (state instanceof SessionState.HasSession) {
            SessionState.HasSession has = (SessionState.HasSession)state;
            AdSession session = has.getSession();
            session.d();
        }
        state = new SessionState.IdleState();
    }

    /**
     * From LoadedState it calls c then b on the loaded events and moves to ActiveState with the
     * same session. From ActiveState it calls d on the old session, builds a new session and
     * events on the kept WebView, and repeats e, i, c and b. From InitialState or IdleState it
     * flushes listeners.
     */
    @Override
    public void finish() {
        SessionState current = state;

        if (!(current instanceof SessionState.HasSession)) {
            flushListeners();
            return;
        }

        if (current instanceof SessionState.LoadedState) {
            SessionState.LoadedState loaded = (SessionState.LoadedState)current;
            AdEvents adEvents = loaded.getAdEvents();
            adEvents.c();
            adEvents.b();
            state = new SessionState.ActiveState(loaded);

        } else if (current instanceof SessionState.ActiveState) {
            // 前のセッションを終了し、同じWebViewで新しいセッションを開始する
            SessionState.ActiveState active = (SessionState.ActiveState) current;
            active.getSession().d();

            AdSession session = this.createSession(active.getWebView());
            session.e(active.getWebView());
            AdEvents adEvents = this.createAdEvents(session);
            SessionState.ActiveState newState = new SessionState.ActiveState(active, session, adEvents);

            newState.getSession().i();
            adEvents.c();
            adEvents.b();
            state = newState;

        } else {
            // Not reached with the current states, since LoadedState and ActiveState are the only
            // HasSession types and both are handled above.
            throw new IllegalStateException("Anomaly pattern detected!");
        }
    }

    /**
     * Wraps each OM SDK static call the session uses so tests can supply fakes; the public
     * constructor's anonymous class forwards straight to the library.
     */
    @VisibleForTesting
    interface OmidFactory {
        @NonNull
        AdEvents createAdEvents(@NonNull AdSession session);

        @NonNull
        AdSession createSession(@NonNull AdSessionConfiguration configuration, @NonNull AdSessionContext context);

        @NonNull
        AdSessionConfiguration createConfiguration(@NonNull CreativeType creativeType, @NonNull ImpressionType impressionType, @NonNull Owner owner, @NonNull Owner mediaEventsOwner, boolean isolateVerificationScripts);

        @NonNull
        AdSessionContext createContext(Partner partner, WebView view, @Nullable String sid, @Nullable String authValue);

        @NonNull
        String injectJs(@NonNull String script, @NonNull String html);
    }
}
