package com.example.sgf;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.android.vending.billing.PlayBillingService;

import example.billing.PaymentServer;

/**
 * Puts the payment stand-ins where the app finds them, as on a device: the Play billing service
 * (package com.android.vending, bound by its BIND action) with Robolectric's package manager, and
 * the payment server on this machine. For tests and the start launcher; both answer unpaid.
 */
public final class PaymentStandIns {

    public static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";

    /** One per JVM, started by the first install (again after a test stops it and sets null). */
    public static PaymentServer server;
    /** The store of the device (the application): kept across restarts of the app. */
    public static PlayBillingService billing;
    private static Application device;

    public static void install(Application app) throws Exception {
        if (server == null) server = PaymentServer.start();
        if (app != device) {
            device = app;
            billing = new PlayBillingService(app);
            server.setDeliver(false);
        }
        ComponentName service = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app.getPackageManager()).addIntentFilterForService(service, new IntentFilter(BIND));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(BIND).setPackage("com.android.vending"), service, billing);
    }
}
