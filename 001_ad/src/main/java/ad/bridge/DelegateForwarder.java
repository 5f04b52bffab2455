package ad.bridge;

import android.app.Activity;

import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Model.CBError;
import com.ironsource.adqualitysdk.sdk.StringFog;

public final class DelegateForwarder extends ChartboostDelegate implements DelegateProvider {
    public final ChartboostDelegate delegate;
    public final CallContext callContext;
    public final EventTracker tracker;

    public DelegateForwarder(EventTracker eventTracker, ChartboostDelegate delegate, CallContext callContext) {
        this.tracker = eventTracker;
        this.delegate = delegate;
        this.callContext = callContext;
    }

    public final void delegateDidCacheInPlay(String str) {
        this.tracker.trackCall(this, this.callContext, StringFog.decrypt("", ""), str);
        ChartboostDelegate chartboostDelegate = this.delegate;
        if (chartboostDelegate != null) {
            chartboostDelegate.didCacheInPlay(str);
        }
    }

    public final void delegateDidCacheInterstitial(String str) {
        this.tracker.trackCall(this, this.callContext, StringFog.decrypt("", ""), str);
        ChartboostDelegate chartboostDelegate = this.delegate;
        if (chartboostDelegate != null) {
            chartboostDelegate.didCacheInterstitial(str);
        }
    }

    public final void delegateDidCacheMoreApps(String str) {
        this.tracker.trackCall(this, this.callContext, StringFog.decrypt("", ""), str);
        ChartboostDelegate chartboostDelegate = this.delegate;
        if (chartboostDelegate != null) {
            chartboostDelegate.didCacheMoreApps(str);
        }
    }

    public final void delegateDidCacheRewardedVideo(String str) {
        this.tracker.trackCall(this, this.callContext, StringFog.decrypt("", ""), str);
        ChartboostDelegate chartboostDelegate = this.delegate;
        if (chartboostDelegate != null) {
            chartboostDelegate.didCacheRewardedVideo(str);
        }
    }

    public final void delegateDidClickInterstitial(String str) {
        this.tracker.trackCall(this, this.callContext, StringFog.decrypt("", ""), str);
        ChartboostDelegate chartboostDelegate = this.delegate;
        if (chartboostDelegate != null) {
            chartboostDelegate.didClickInterstitial(str);
        }
    }

    public final void delegateDidClickMoreApps(String str) {
        this.tracker.trackCall(this, this.callContext, StringFog.decrypt("", ""), str);
        ChartboostDelegate chartboostDelegate = this.delegate;
        if (chartboostDelegate != null) {
            chartboostDelegate.didClickMoreApps(str);
        }
    }

    public final void delegateDidClickRewardedVideo(String str) {
        this.tracker.trackCall(this, this.callContext, StringFog.decrypt("", ""), str);
        ChartboostDelegate chartboostDelegate = this.delegate;
        if (chartboostDelegate != null) {
            chartboostDelegate.didClickRewardedVideo(str);
        }
    }

    public final void delegateDidCloseInterstitial(String str) {
        this.tracker.trackCall(this, this.callContext, StringFog.decrypt("", ""), str);
        ChartboostDelegate chartboostDelegate = this.delegate;
        if (chartboostDelegate != null) {
            chartboostDelegate.didCloseInterstitial(str);
        }
    }

    public final void delegateDidCloseMoreApps(String str) {
        this.tracker.trackCall(this, this.callContext, StringFog.decrypt("", ""), str);
        ChartboostDelegate chartboostDelegate = this.delegate;
        if (chartboostDelegate != null) {
            chartboostDelegate.didCloseMoreApps(str);
        }
    }

    public final void delegateDidCloseRewardedVideo(String str) {
        this.tracker.trackCall(this, this.callContext, StringFog.decrypt("", ""), str);
        ChartboostDelegate chartboostDelegate = this.delegate;
        if (chartboostDelegate != null) {
            chartboostDelegate.didCloseRewardedVideo(str);
        }
    }

    public final void delegateDidCompleteInterstitial(String str) {
        this.tracker.trackCall(this, this.callContext, StringFog.decrypt("", ""), str);
        ChartboostDelegate chartboostDelegate = this.delegate;
        if (chartboostDelegate != null) {
            chartboostDelegate.didCompleteInterstitial(str);
        }
    }

    public final void delegateDidCompleteRewardedVideo(String str, int i) {
        this.tracker.trackCall(this, this.callContext, StringFog.decrypt("", ""), str, i);
        ChartboostDelegate chartboostDelegate = this.delegate;
        if (chartboostDelegate != null) {
            chartboostDelegate.didCompleteRewardedVideo(str, i);
        }
    }

    public final void delegateDidDismissInterstitial(String str) {
        this.tracker.trackCall(this, this.callContext, StringFog.decrypt("", ""), str);
        ChartboostDelegate chartboostDelegate = this.delegate;
        if (chartboostDelegate != null) {
            chartboostDelegate.didDismissInterstitial(str);
        }
    }

    public final void delegateDidDismissMoreApps(String str) {
        this.tracker.trackCall(this, this.callContext, StringFog.decrypt("", ""), str);
        ChartboostDelegate chartboostDelegate = this.delegate;
        if (chartboostDelegate != null) {
            chartboostDelegate.didDismissMoreApps(str);
        }
    }

    public final void delegateDidDismissRewardedVideo(String str) {
        this.tracker.trackCall(this, this.callContext, StringFog.decrypt("", ""), str);
        ChartboostDelegate chartboostDelegate = this.delegate;
        if (chartboostDelegate != null) {
            chartboostDelegate.didDismissRewardedVideo(str);
        }
    }

    public final void delegateDidDisplayInterstitial(String str) {
        this.tracker.trackCall(this, this.callContext, StringFog.decrypt("", ""), str);
        ChartboostDelegate chartboostDelegate = this.delegate;
        if (chartboostDelegate != null) {
            chartboostDelegate.didDisplayInterstitial(str);
        }
    }

    public final void delegateDidDisplayMoreApps(String str) {
        this.tracker.trackCall(this, this.callContext, StringFog.decrypt("", ""), str);
        ChartboostDelegate chartboostDelegate = this.delegate;
        if (chartboostDelegate != null) {
            chartboostDelegate.didDisplayMoreApps(str);
        }
    }

    public final void delegateDidDisplayRewardedVideo(String str) {
        this.tracker.trackCall(this, this.callContext, StringFog.decrypt("", ""), str);
        ChartboostDelegate chartboostDelegate = this.delegate;
        if (chartboostDelegate != null) {
            chartboostDelegate.didDisplayRewardedVideo(str);
        }
    }

    public final void delegateDidFailToLoadInPlay(String str, CBError.CBImpressionError cBImpressionError) {
        this.tracker.trackCall(this, this.callContext, StringFog.decrypt("", ""), str, cBImpressionError);
        ChartboostDelegate chartboostDelegate = this.delegate;
        if (chartboostDelegate != null) {
            chartboostDelegate.didFailToLoadInPlay(str, cBImpressionError);
        }
    }

    public final void delegateDidFailToLoadInterstitial(String str, CBError.CBImpressionError cBImpressionError) {
        this.tracker.trackCall(this, this.callContext, StringFog.decrypt("", ""), str, cBImpressionError);
        ChartboostDelegate chartboostDelegate = this.delegate;
        if (chartboostDelegate != null) {
            chartboostDelegate.didFailToLoadInterstitial(str, cBImpressionError);
        }
    }

    public final void delegateDidFailToLoadMoreApps(String str, CBError.CBImpressionError cBImpressionError) {
        this.tracker.trackCall(this, this.callContext, StringFog.decrypt("", ""), str, cBImpressionError);
        ChartboostDelegate chartboostDelegate = this.delegate;
        if (chartboostDelegate != null) {
            chartboostDelegate.didFailToLoadMoreApps(str, cBImpressionError);
        }
    }

    public final void delegateDidFailToLoadRewardedVideo(String str, CBError.CBImpressionError cBImpressionError) {
        this.tracker.trackCall(this, this.callContext, StringFog.decrypt("", ""), str, cBImpressionError);
        ChartboostDelegate chartboostDelegate = this.delegate;
        if (chartboostDelegate != null) {
            chartboostDelegate.didFailToLoadRewardedVideo(str, cBImpressionError);
        }
    }

    public final void delegateDidFailToRecordClick(String str, CBError.CBClickError cBClickError) {
        this.tracker.trackCall(this, this.callContext, StringFog.decrypt("", ""), str, cBClickError);
        ChartboostDelegate chartboostDelegate = this.delegate;
        if (chartboostDelegate != null) {
            chartboostDelegate.didFailToRecordClick(str, cBClickError);
        }
    }

    public final void delegateDidInitialize() {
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

    public final void delegateWithActivity(Activity activity) {
        this.tracker.trackCall(this, this.callContext, StringFog.decrypt("", ""), activity);
        ChartboostDelegate chartboostDelegate = this.delegate;
        if (chartboostDelegate != null) {
            // The callback is looked up by reflection; delegates that lack it are skipped silently
            try {
                chartboostDelegate.getClass().getDeclaredMethod(StringFog.decrypt("", ""), Activity.class).invoke(this.delegate, activity);
            } catch (Throwable unused) {
            }
        }
    }

    public final boolean delegateShouldDisplayInterstitial(String str) {
        this.tracker.trackCall(this, this.callContext, StringFog.decrypt("", ""), str);
        ChartboostDelegate chartboostDelegate = this.delegate;
        if (chartboostDelegate != null) {
            return chartboostDelegate.shouldDisplayInterstitial(str);
        }
        return false;
    }

    public final boolean delegateShouldDisplayMoreApps(String str) {
        this.tracker.trackCall(this, this.callContext, StringFog.decrypt("", ""), str);
        ChartboostDelegate chartboostDelegate = this.delegate;
        if (chartboostDelegate != null) {
            return chartboostDelegate.shouldDisplayMoreApps(str);
        }
        return false;
    }

    public final boolean delegateShouldDisplayRewardedVideo(String str) {
        this.tracker.trackCall(this, this.callContext, StringFog.decrypt("", ""), str);
        ChartboostDelegate chartboostDelegate = this.delegate;
        if (chartboostDelegate != null) {
            return chartboostDelegate.shouldDisplayRewardedVideo(str);
        }
        return false;
    }

    public final boolean delegateShouldRequestInterstitial(String str) {
        this.tracker.trackCall(this, this.callContext, StringFog.decrypt("", ""), str);
        ChartboostDelegate chartboostDelegate = this.delegate;
        if (chartboostDelegate != null) {
            return chartboostDelegate.shouldRequestInterstitial(str);
        }
        return false;
    }

    public final boolean delegateShouldRequestMoreApps(String str) {
        this.tracker.trackCall(this, this.callContext, StringFog.decrypt("", ""), str);
        ChartboostDelegate chartboostDelegate = this.delegate;
        if (chartboostDelegate != null) {
            return chartboostDelegate.shouldRequestMoreApps(str);
        }
        return false;
    }

    public final void delegateWillDisplayVideo(String str) {
        this.tracker.trackCall(this, this.callContext, StringFog.decrypt("", ""), str);
        ChartboostDelegate chartboostDelegate = this.delegate;
        if (chartboostDelegate != null) {
            chartboostDelegate.willDisplayVideo(str);
        }
    }
}
