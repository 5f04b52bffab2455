/*
 * Wraps a Chartboost delegate so that each callback is first reported to an EventTracker and then
 * passed on to the wrapped delegate, if there is one. Each callback gives trackCall the forwarder
 * itself, the shared CallContext, a label from StringFog.decrypt and the callback's own arguments.
 * Recording happens before the null check, so events are tracked even when no delegate was
 * supplied. Callbacks that return a boolean answer false when there is no delegate. getDelegate
 * exposes the wrapped object through DelegateProvider and does no tracking.
 */
package ad.bridge;

import android.app.Activity;

import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Model.CBError;
import com.ironsource.adqualitysdk.sdk.StringFog;

public final class DelegateForwarder extends ChartboostDelegate implements DelegateProvider {
    /**
     * The wrapped delegate. It may be null, and then callbacks are only tracked.
     */
    public final ChartboostDelegate delegate;
    /**
     * Handed unchanged to every trackCall made by this forwarder.
     */
    public final CallContext callContext;
    /**
     * Receives one trackCall per callback, always before any forwarding.
     */
    public final EventTracker tracker;

    /**
     * Stores the three references as given with no null checks. A null tracker would therefore
     * throw on the first callback, before the delegate is reached.
     */
    public DelegateForwarder(EventTracker eventTracker, ChartboostDelegate delegate, CallContext callContext) {
        this.tracker = eventTracker;
        this.delegate = delegate;
        this.callContext = callContext;
    }

    public final void didCacheInPlay(String str) {
        this.tracker.trackCall(this, this.callContext, StringFog.decrypt("", ""), str);
        // The field is final, so the local copy cannot change between the null check and the call.
        // It only shortens the forwarding line.
        ChartboostDelegate chartboostDelegate = this.delegate;
        if (chartboostDelegate != null) {
            chartboostDelegate.didCacheInPlay(str);
        }
    }

    /**
     * Same track-then-forward pattern as didCacheInPlay. The string argument reaches both tracker
     * and delegate as received, including null.
     */
    public final void didCacheInterstitial(String str) {
        this.tracker.trackCall(this, this.callContext, StringFog.decrypt("", ""), str);
        ChartboostDelegate chartboostDelegate = this.delegate;
        if (chartboostDelegate != null) {
            chartboostDelegate.didCacheInterstitial(str);
        }
    }

    /**
     * The tracking label and the forwarded method differ per callback. The null guard and the
     * argument passing are the same in each.
     */
    public final void didCacheMoreApps(String str) {
        this.tracker.trackCall(this, this.callContext, StringFog.decrypt("", ""), str);
        ChartboostDelegate chartboostDelegate = this.delegate;
        if (chartboostDelegate != null) {
            chartboostDelegate.didCacheMoreApps(str);
        }
    }

    public final void didCacheRewardedVideo(String str) {
        this.tracker.trackCall(this, this.callContext, StringFog.decrypt("", ""), str);
        ChartboostDelegate chartboostDelegate = this.delegate;
        if (chartboostDelegate != null) {
            chartboostDelegate.didCacheRewardedVideo(str);
        }
    }

    /**
     * Click callbacks keep the order: tracked first, forwarded second. An exception from trackCall
     * would stop the delegate from being called.
     */
    public final void didClickInterstitial(String str) {
        this.tracker.trackCall(this, this.callContext, StringFog.decrypt("", ""), str);
        ChartboostDelegate chartboostDelegate = this.delegate;
        if (chartboostDelegate != null) {
            chartboostDelegate.didClickInterstitial(str);
        }
    }

    public final void didClickMoreApps(String str) {
        this.tracker.trackCall(this, this.callContext, StringFog.decrypt("", ""), str);
        ChartboostDelegate chartboostDelegate = this.delegate;
        if (chartboostDelegate != null) {
            chartboostDelegate.didClickMoreApps(str);
        }
    }

    /**
     * An exception thrown by the delegate propagates to the caller of this callback. Only
     * delegateWithActivity swallows errors.
     */
    public final void didClickRewardedVideo(String str) {
        this.tracker.trackCall(this, this.callContext, StringFog.decrypt("", ""), str);
        ChartboostDelegate chartboostDelegate = this.delegate;
        if (chartboostDelegate != null) {
            chartboostDelegate.didClickRewardedVideo(str);
        }
    }

    public final void didCloseInterstitial(String str) {
        this.tracker.trackCall(this, this.callContext, StringFog.decrypt("", ""), str);
        ChartboostDelegate chartboostDelegate = this.delegate;
        if (chartboostDelegate != null) {
            chartboostDelegate.didCloseInterstitial(str);
        }
    }

    public final void didCloseMoreApps(String str) {
        this.tracker.trackCall(this, this.callContext, StringFog.decrypt("", ""), str);
        ChartboostDelegate chartboostDelegate = this.delegate;
        if (chartboostDelegate != null) {
            chartboostDelegate.didCloseMoreApps(str);
        }
    }

    /**
     * Close and dismiss callbacks are tracked and forwarded separately. Nothing here links one to
     * the other.
     */
    public final void didCloseRewardedVideo(String str) {
        this.tracker.trackCall(this, this.callContext, StringFog.decrypt("", ""), str);
        ChartboostDelegate chartboostDelegate = this.delegate;
        if (chartboostDelegate != null) {
            chartboostDelegate.didCloseRewardedVideo(str);
        }
    }

    public final void didCompleteInterstitial(String str) {
        this.tracker.trackCall(this, this.callContext, StringFog.decrypt("", ""), str);
        ChartboostDelegate chartboostDelegate = this.delegate;
        if (chartboostDelegate != null) {
            chartboostDelegate.didCompleteInterstitial(str);
        }
    }

    /**
     * The only forwarded callback with an extra int. trackCall receives both the string and the
     * int, and the delegate gets the int as given.
     */
    public final void didCompleteRewardedVideo(String str, int i) {
        this.tracker.trackCall(this, this.callContext, StringFog.decrypt("", ""), str, i);
        ChartboostDelegate chartboostDelegate = this.delegate;
        if (chartboostDelegate != null) {
            chartboostDelegate.didCompleteRewardedVideo(str, i);
        }
    }

    public final void didDismissInterstitial(String str) {
        this.tracker.trackCall(this, this.callContext, StringFog.decrypt("", ""), str);
        ChartboostDelegate chartboostDelegate = this.delegate;
        if (chartboostDelegate != null) {
            chartboostDelegate.didDismissInterstitial(str);
        }
    }

    public final void didDismissMoreApps(String str) {
        this.tracker.trackCall(this, this.callContext, StringFog.decrypt("", ""), str);
        ChartboostDelegate chartboostDelegate = this.delegate;
        if (chartboostDelegate != null) {
            chartboostDelegate.didDismissMoreApps(str);
        }
    }

    /**
     * Dismiss callbacks follow the same pattern, with the string as their sole argument.
     */
    public final void didDismissRewardedVideo(String str) {
        this.tracker.trackCall(this, this.callContext, StringFog.decrypt("", ""), str);
        ChartboostDelegate chartboostDelegate = this.delegate;
        if (chartboostDelegate != null) {
            chartboostDelegate.didDismissRewardedVideo(str);
        }
    }

    public final void didDisplayInterstitial(String str) {
        this.tracker.trackCall(this, this.callContext, StringFog.decrypt("", ""), str);
        ChartboostDelegate chartboostDelegate = this.delegate;
        if (chartboostDelegate != null) {
            chartboostDelegate.didDisplayInterstitial(str);
        }
    }

    /**
     * The display callbacks for interstitial, more-apps and rewarded video differ only in label
     * and target method.
     */
    public final void didDisplayMoreApps(String str) {
        this.tracker.trackCall(this, this.callContext, StringFog.decrypt("", ""), str);
        ChartboostDelegate chartboostDelegate = this.delegate;
        if (chartboostDelegate != null) {
            chartboostDelegate.didDisplayMoreApps(str);
        }
    }

    public final void didDisplayRewardedVideo(String str) {
        this.tracker.trackCall(this, this.callContext, StringFog.decrypt("", ""), str);
        ChartboostDelegate chartboostDelegate = this.delegate;
        if (chartboostDelegate != null) {
            chartboostDelegate.didDisplayRewardedVideo(str);
        }
    }

    /**
     * Failure callbacks pass the CBImpressionError object itself, not a copy or code, to both the
     * tracker and the delegate.
     */
    public final void didFailToLoadInPlay(String str, CBError.CBImpressionError cBImpressionError) {
        this.tracker.trackCall(this, this.callContext, StringFog.decrypt("", ""), str, cBImpressionError);
        ChartboostDelegate chartboostDelegate = this.delegate;
        if (chartboostDelegate != null) {
            chartboostDelegate.didFailToLoadInPlay(str, cBImpressionError);
        }
    }

    public final void didFailToLoadInterstitial(String str, CBError.CBImpressionError cBImpressionError) {
        this.tracker.trackCall(this, this.callContext, StringFog.decrypt("", ""), str, cBImpressionError);
        ChartboostDelegate chartboostDelegate = this.delegate;
        if (chartboostDelegate != null) {
            chartboostDelegate.didFailToLoadInterstitial(str, cBImpressionError);
        }
    }

    public final void didFailToLoadMoreApps(String str, CBError.CBImpressionError cBImpressionError) {
        this.tracker.trackCall(this, this.callContext, StringFog.decrypt("", ""), str, cBImpressionError);
        ChartboostDelegate chartboostDelegate = this.delegate;
        if (chartboostDelegate != null) {
            chartboostDelegate.didFailToLoadMoreApps(str, cBImpressionError);
        }
    }

    public final void didFailToLoadRewardedVideo(String str, CBError.CBImpressionError cBImpressionError) {
        this.tracker.trackCall(this, this.callContext, StringFog.decrypt("", ""), str, cBImpressionError);
        ChartboostDelegate chartboostDelegate = this.delegate;
        if (chartboostDelegate != null) {
            chartboostDelegate.didFailToLoadRewardedVideo(str, cBImpressionError);
        }
    }

    /**
     * Uses CBClickError rather than CBImpressionError, and otherwise follows the failure-callback
     * pattern.
     */
    public final void didFailToRecordClick(String str, CBError.CBClickError cBClickError) {
        this.tracker.trackCall(this, this.callContext, StringFog.decrypt("", ""), str, cBClickError);
        ChartboostDelegate chartboostDelegate = this.delegate;
        if (chartboostDelegate != null) {
            chartboostDelegate.didFailToRecordClick(str, cBClickError);
        }
    }

    /**
     * Takes no arguments, so trackCall receives only the forwarder, the context and the label.
     */
    public final void didInitialize() {
        this.tracker.trackCall(this, this.callContext, StringFog.decrypt("", ""));
        ChartboostDelegate chartboostDelegate = this.delegate;
        if (chartboostDelegate != null) {
            chartboostDelegate.didInitialize();
        }
    }

    @Override
    public final Object getDelegate() {
        return this.delegate;
    }

    /**
     * Tracks the activity, then invokes on the delegate a method that takes one Activity parameter
     * and whose name comes from StringFog.decrypt.
     */
    public final void delegateWithActivity(Activity activity) {
        this.tracker.trackCall(this, this.callContext, StringFog.decrypt("", ""), activity);
        ChartboostDelegate chartboostDelegate = this.delegate;
        if (chartboostDelegate != null) {
            // The callback is looked up by reflection; delegates that lack it are skipped silently
            try {
                // getDeclaredMethod searches only the delegate's exact runtime class, so a
                // matching method inherited from a superclass is not found. Exceptions thrown
                // inside the invoked method are caught by the same handler.
                chartboostDelegate.getClass().getDeclaredMethod(StringFog.decrypt("", ""), Activity.class).invoke(this.delegate, activity);
            } catch (Throwable unused) {
            }
        }
    }

    /**
     * Returns the delegate's own answer when a delegate exists. The tracking call happens in both
     * cases.
     */
    public final boolean shouldDisplayInterstitial(String str) {
        this.tracker.trackCall(this, this.callContext, StringFog.decrypt("", ""), str);
        ChartboostDelegate chartboostDelegate = this.delegate;
        if (chartboostDelegate != null) {
            return chartboostDelegate.shouldDisplayInterstitial(str);
        }
        // false is the fallback for each should* method when the delegate is null.
        return false;
    }

    /**
     * Same as shouldDisplayInterstitial: tracked, then answered by the delegate or by false.
     */
    public final boolean shouldDisplayMoreApps(String str) {
        this.tracker.trackCall(this, this.callContext, StringFog.decrypt("", ""), str);
        ChartboostDelegate chartboostDelegate = this.delegate;
        if (chartboostDelegate != null) {
            return chartboostDelegate.shouldDisplayMoreApps(str);
        }
        return false;
    }

    public final boolean shouldDisplayRewardedVideo(String str) {
        this.tracker.trackCall(this, this.callContext, StringFog.decrypt("", ""), str);
        ChartboostDelegate chartboostDelegate = this.delegate;
        if (chartboostDelegate != null) {
            return chartboostDelegate.shouldDisplayRewardedVideo(str);
        }
        return false;
    }

    /**
     * Request checks mirror the display checks and also default to false without a delegate.
     */
    public final boolean shouldRequestInterstitial(String str) {
        this.tracker.trackCall(this, this.callContext, StringFog.decrypt("", ""), str);
        ChartboostDelegate chartboostDelegate = this.delegate;
        if (chartboostDelegate != null) {
            return chartboostDelegate.shouldRequestInterstitial(str);
        }
        return false;
    }

    public final boolean shouldRequestMoreApps(String str) {
        this.tracker.trackCall(this, this.callContext, StringFog.decrypt("", ""), str);
        ChartboostDelegate chartboostDelegate = this.delegate;
        if (chartboostDelegate != null) {
            return chartboostDelegate.shouldRequestMoreApps(str);
        }
        return false;
    }

    /**
     * The last forwarded callback. It returns nothing and follows the track-then-forward order.
     */
    public final void willDisplayVideo(String str) {
        this.tracker.trackCall(this, this.callContext, StringFog.decrypt("", ""), str);
        ChartboostDelegate chartboostDelegate = this.delegate;
        if (chartboostDelegate != null) {
            chartboostDelegate.willDisplayVideo(str);
        }
    }
}
