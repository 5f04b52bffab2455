/*
 * Wraps a VideoAdListener so that each video ad event is first reported to the VastOwner endpoint,
 * tagged with a fixed event name and the call context. The event is then forwarded to the wrapped
 * listener if one exists. Reporting happens even when the delegate is null, so events are recorded
 * without an app listener. Event arguments such as the dismiss code, player info, creative string
 * or custom flag go unchanged to both the report and the delegate. getDelegate returns the wrapped
 * listener, which may be null.
 */
package ad.bridge;

import com.ironsource.adqualitysdk.sdk.StringFog;

import net.pubnative.lite.sdk.vpaid.PlayerInfo;
import net.pubnative.lite.sdk.vpaid.VideoAdListener;

public final class TrackingVideoAdListener extends VideoAdListener implements DelegateProvider {

    /**
     * Receives a report for every event before the delegate does; unlike the delegate it is not
     * null-checked.
     */
    public final VastOwner endpoint;
    /**
     * May be null; every notify method checks it before forwarding.
     */
    public final VideoAdListener delegate;
    public final CallContext eventTracker;

    public TrackingVideoAdListener(VastOwner endpoint, VideoAdListener adListener, CallContext eventTracker) {
        this.endpoint = endpoint;
        this.delegate = adListener;
        this.eventTracker = eventTracker;
    }

    @Override
    public final Object getDelegate() {
        return delegate;
    }

    public final void notifyAdClicked() {
        // The report comes before delegate dispatch, so an exception thrown by the endpoint keeps
        // the delegate from being called.
        endpoint.report(this, eventTracker, StringFog.decrypt("", ""));
        if (delegate != null) {
            delegate.onAdClicked();
        }
    }

    public final void notifyCustomEndCardFound() {
        endpoint.report(this, eventTracker, StringFog.decrypt("", ""));
        if (delegate != null) {
            delegate.onAdCustomEndCardFound();
        }
    }

    public final void notifyAdDidReachEnd() {
        endpoint.report(this, eventTracker, StringFog.decrypt("", ""));
        if (delegate != null) {
            delegate.onAdDidReachEnd();
        }
    }

    public final void notifyAdDismissed() {
        endpoint.report(this, eventTracker, StringFog.decrypt("", ""));
        if (delegate != null) {
            delegate.onAdDismissed();
        }
    }

    public final void notifyAdDismissedWithCode(int code) {
        // The code reaches the report and the onAdDismissed overload that takes an int;
        // notifyAdDismissed uses the no-argument form and reports under its own event name.
        endpoint.report(this, eventTracker, StringFog.decrypt("", ""), code);
        if (delegate != null) {
            delegate.onAdDismissed(code);
        }
    }

    public final void notifyAdExpired() {
        endpoint.report(this, eventTracker, StringFog.decrypt("", ""));
        if (delegate != null) {
            delegate.onAdExpired();
        }
    }

    public final void notifyAdLoadFailed(PlayerInfo playerInfo) {
        // The PlayerInfo is not checked here, so a null value reaches both the report and
        // onAdLoadFail.
        endpoint.report(this, eventTracker, StringFog.decrypt("", ""), playerInfo);
        if (delegate != null) {
            delegate.onAdLoadFail(playerInfo);
        }
    }

    public final void notifyAdLoadSuccess() {
        endpoint.report(this, eventTracker, StringFog.decrypt("", ""));
        if (delegate != null) {
            delegate.onAdLoadSuccess();
        }
    }

    public final void notifyAdSkipped() {
        endpoint.report(this, eventTracker, StringFog.decrypt("", ""));
        if (delegate != null) {
            delegate.onAdSkipped();
        }
    }

    public final void notifyAdStarted() {
        endpoint.report(this, eventTracker, StringFog.decrypt("", ""));
        if (delegate != null) {
            delegate.onAdStarted();
        }
    }

    public final void notifyCustomCtaClick(boolean isHtml) {
        // The isHtml flag goes unchanged to both the report and the delegate.
        endpoint.report(this, eventTracker, StringFog.decrypt("", ""), isHtml);
        if (delegate != null) {
            delegate.onCustomCTACLick(isHtml);
        }
    }

    public final void notifyCustomCtaLoadFail() {
        endpoint.report(this, eventTracker, StringFog.decrypt("", ""));
        if (delegate != null) {
            delegate.onCustomCTALoadFail();
        }
    }

    public final void notifyCustomCtaShow() {
        endpoint.report(this, eventTracker, StringFog.decrypt("", ""));
        if (delegate != null) {
            delegate.onCustomCTAShow();
        }
    }

    /**
     * The creative string reaches both calls unchanged, null included; the other end-card show and
     * click methods below pass it the same way.
     */
    public final void notifyCustomEndCardClick(String randomCreative) {
        endpoint.report(this, eventTracker, StringFog.decrypt("", ""), randomCreative);
        if (delegate != null) {
            delegate.onCustomEndCardClick(randomCreative);
        }
    }

    public final void notifyCustomEndCardShow(String randomCreative) {
        endpoint.report(this, eventTracker, StringFog.decrypt("", ""), randomCreative);
        if (delegate != null) {
            delegate.onCustomEndCardShow(randomCreative);
        }
    }

    public final void notifyDefaultEndCardClick(String randomCreative) {
        endpoint.report(this, eventTracker, StringFog.decrypt("", ""), randomCreative);
        if (delegate != null) {
            delegate.onDefaultEndCardClick(randomCreative);
        }
    }

    public final void notifyDefaultEndCardShow(String randomCreative) {
        endpoint.report(this, eventTracker, StringFog.decrypt("", ""), randomCreative);
        if (delegate != null) {
            delegate.onDefaultEndCardShow(randomCreative);
        }
    }

    /**
     * isCustom is a boxed Boolean that is never unboxed here, so a null value reaches both the
     * report and the delegate; the other end-card methods treat it the same way.
     */
    public final void notifyEndCardClosed(Boolean isCustom) {
        endpoint.report(this, eventTracker, StringFog.decrypt("", ""), isCustom);
        if (delegate != null) {
            delegate.onEndCardClosed(isCustom);
        }
    }

    public final void notifyEndCardLoadFail(Boolean isCustom) {
        endpoint.report(this, eventTracker, StringFog.decrypt("", ""), isCustom);
        if (delegate != null) {
            delegate.onEndCardLoadFail(isCustom);
        }
    }

    public final void notifyEndCardLoadSuccess(Boolean isCustom) {
        endpoint.report(this, eventTracker, StringFog.decrypt("", ""), isCustom);
        if (delegate != null) {
            delegate.onEndCardLoadSuccess(isCustom);
        }
    }

    public final void notifyEndCardSkipped(Boolean isCustom) {
        endpoint.report(this, eventTracker, StringFog.decrypt("", ""), isCustom);
        if (delegate != null) {
            delegate.onEndCardSkipped(isCustom);
        }
    }

    /**
     * Like skip, start and replay, this event carries no extra argument, only the event name and
     * the call context.
     */
    public final void notifyLeaveApp() {
        endpoint.report(this, eventTracker, StringFog.decrypt("", ""));
        if (delegate != null) {
            delegate.onLeaveApp();
        }
    }

    public final void notifyReplay() {
        endpoint.report(this, eventTracker, StringFog.decrypt("", ""));
        if (delegate != null) {
            delegate.onReplay();
        }
    }

    /**
     * Replay finish is reported under a name of its own, apart from replay, so the endpoint can
     * tell the two apart.
     */
    public final void notifyReplayFinish() {
        endpoint.report(this, eventTracker, StringFog.decrypt("", ""));
        if (delegate != null) {
            delegate.onReplayFinish();
        }
    }
}
