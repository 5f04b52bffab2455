/*
 * Runs as an Action that asks AdManager.isTrackedActivity whether the stored activity is tracked
 * by the stored manager, and only then touches that manager's adType.
 */
package ad.bridge;

import android.app.Activity;

public final class ActivityAction extends Action {
    public final Activity activity;
    public final AdManager manager;

    public ActivityAction(AdManager adManager, Activity activity) {
        this.manager = adManager;
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (AdManager.isTrackedActivity(this.manager, this.activity)) {
            // Fails with a NullPointerException when no ad type is set
            this.manager.adType.getClass();
        }
    }
}
