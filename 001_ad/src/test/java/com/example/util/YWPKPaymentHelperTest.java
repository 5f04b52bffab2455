/*
 * Runs the payment jobs end to end on a started app, with the billing service and payment server
 * taken from PaymentStandIns, and each purchase screen, KuronekoPaymentActivity, built by the test
 * from the intent the app starts. The helpers share state: seen is a cursor into the log so that
 * awaitNative returns each matching call once, screens holds every purchase screen built so that
 * finished ones can be stopped, and await drives the main looper while polling a condition. A test
 * thus starts a job, waits for a screen or dialog, acts on it, and waits for the onPurchase
 * result, whose first number is the result code.
 */
package com.example.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.PlayBillingService;
import com.example.sgf.MainActivity;
import com.example.sgf.PaymentStandIns;
import com.example.sgf.SgfApp;
import com.ixrorio.kuronekopayment.KuronekoPaymentActivity;
import com.ixrorio.kuronekopayment.PaymentTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The payment jobs on the started app (MainActivity's onCreate inits YWPKPaymentHelper), as the
 * engine calls YWPKPaymentHelper.Native; the results are the engine's onPurchase calls.
 */
@RunWith(PaymentTestRunner.class)
public class YWPKPaymentHelperTest {
    @Rule public final SgfApp app = new SgfApp();
    /**
     * Every purchase screen built by open, kept so that stopScreens can take finished ones through
     * pause, stop and destroy.
     */
    private final List<ActivityController<KuronekoPaymentActivity>> screens = new ArrayList<>();
    private MainActivity activity;
    /**
     * Index of the next log line awaitNative reads; restart sets it back to 0 so that the new
     * start's log is read from its beginning.
     */
    private int seen;

    @Before
    public void start() {
        activity = app.start(null);
    }

    /** Purchase screens that finished stop as on a device before the app ends. */
    @After
    public void stopScreens() {
        for (ActivityController<KuronekoPaymentActivity> c : screens) {
            // Only screens that are finishing and not yet destroyed are moved on, so a screen is
            // not destroyed twice and live ones are left alone.
            if (c.get().isFinishing() && !c.get().isDestroyed()) c.pause().stop().destroy();
        }
    }

    private void restart() {
        // Finishes the app and starts it again; tests use this to see what a new start does with
        // what the earlier run left behind.
        app.finish();
        activity = app.start(null);
        seen = 0;
    }

    /** Runs the app's main looper until the condition holds. */
    private static void await(Callable<Boolean> condition) throws Exception {
        // The condition is checked before each round, and each round idles the looper and sleeps
        // 50 ms, so after 600 failed rounds, about 30 seconds of sleep, the test fails with "timed
        // out".
        for (int i = 0; !condition.call(); i++) {
            assertTrue("timed out", i < 600);
            // Idling runs work posted to the main thread, and the sleep gives background threads
            // time between checks.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /** The engine's next call starting with prefix. */
    private String awaitNative(String prefix) throws Exception {
        String[] found = new String[1];
        await(() -> {
            List<String> lines = app.log();
            // Scans forward from seen and stops at the first match, so lines already passed,
            // matching or not, are not looked at again.
            while (found[0] == null && seen < lines.size()) {
                if (lines.get(seen++).startsWith(prefix)) found[0] = lines.get(seen - 1);
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The purchase screen's intent, once the app starts it. */
    private Intent awaitPurchaseScreen() throws Exception {
        Intent[] next = new Intent[1];
        // The assignment inside the condition keeps the intent once found, because
        // getNextStartedActivity hands each started intent over only once.
        await(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    private KuronekoPaymentActivity open(Intent screen) {
        // setup takes the screen built from the app's intent through its start-up callbacks to a
        // resumed state.
        screens.add(Robolectric.buildActivity(KuronekoPaymentActivity.class, screen).setup());
        // Calling stopScreens here also stops any earlier screen that has finished since.
        stopScreens();
        return screens.get(screens.size() - 1).get();
    }

    /** Presses a button of the dialog with this message, once it shows. */
    private static void press(String message, int button) throws Exception {
        await(() -> {
            AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            // Waits until the latest dialog is showing with exactly this message, so the press
            // goes to the dialog meant.
            return d != null && d.isShowing() && message.contentEquals(shadowOf(d).getMessage());
        });
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        // The looper is idled after the click so that the button's handler runs before the next
        // step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int owned() throws Exception {
        // Counts the in-app purchases the billing service still holds for the app; a consumed
        // purchase drops out of this list.
        return PaymentStandIns.billing.getPurchases(3, activity.getPackageName(), "inapp", null)
                .getStringArrayList("INAPP_PURCHASE_DATA_LIST").size();
    }

    @Test
    public void setupWithoutBillingServiceGivesBillingUnsupported() throws Exception {
        // With the billing service component removed, the purchase ends with code 1 and all six
        // strings empty.
        shadowOf(activity.getPackageManager()).removeService(
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"));
        YWPKPaymentHelper.Native.purchase("gem_100", "p1", "fw");
        assertEquals("onPurchase(1, \"\", \"\", \"\", \"\", \"\", \"\")", awaitNative("onPurchase("));
    }

    @Test
    public void unpaidPurchaseInReleaseModeComesBackUserCanceled() throws Exception {
        // Environment 2 is the release mode of the test's name; the screen opens but nothing is
        // paid.
        YWPKPaymentHelper.Native.setEnvironment(2);
        YWPKPaymentHelper.Native.purchase("gem_100", "p1", "fw");
        open(awaitPurchaseScreen());
        String result = awaitNative("onPurchase(");
        // Code 2 comes with an empty first string and a transaction key as the second.
        assertTrue(result, result.startsWith("onPurchase(2, \"\", \""));
        // Splitting on quotes puts the second quoted argument at index 3, the key of the
        // transaction the server created.
        JSONObject created = PaymentStandIns.server.transactions().get(result.split("\"")[3]);
        assertEquals("gem_100", created.getString("prod_id"));
        assertEquals("fw", created.getString("gs_request_string"));
        // With no price put for gem_100, the transaction records 120.
        assertEquals("120", created.getString("price"));
    }

    @Test
    public void unknownSkuIsUnavailable() throws Exception {
        // An id with a space ends at once with code 5 and all strings empty.
        YWPKPaymentHelper.Native.purchase("Gem 100", "p1", "fw");
        assertEquals("onPurchase(5, \"\", \"\", \"\", \"\", \"\", \"\")", awaitNative("onPurchase("));
    }

    @Test
    public void refusedDeliveryInDevelopModeOffersRetryThenCancels() throws Exception {
        // Environment 1 is the develop mode of the test's name, and the price put for gem_100 is
        // the one the transaction must record.
        YWPKPaymentHelper.Native.setEnvironment(1);
        YWPKPaymentHelper.Native.putProductIdPrice("gem_100", 240);
        YWPKPaymentHelper.Native.purchase("gem_100", "p1", "fw");
        String retry = "The purchased item could not be delivered. Retry?";
        // Yes on the retry dialog tries the delivery again; when that fails too the same dialog
        // returns, no is pressed, and the notice about delivery at the next start is dismissed.
        press(retry, DialogInterface.BUTTON_POSITIVE);
        press(retry, DialogInterface.BUTTON_NEGATIVE);
        press("The item will be delivered the next time you start the game.", DialogInterface.BUTTON_NEGATIVE);
        String result = awaitNative("onPurchase(");
        // The refused delivery ends with code 13, and the transaction keeps the price of 240 put
        // before the purchase.
        assertTrue(result, result.startsWith("onPurchase(13, "));
        assertEquals("240", PaymentStandIns.server.transactions().get(result.split("\"")[3]).getString("price"));
    }

    @Test
    public void restoreOfInterruptedPurchaseFindsNothingToRestore() throws Exception {
        // The purchase screen is started but never built, and the app restarts; restore then
        // answers code 14 with an empty first string and a numeric second one.
        YWPKPaymentHelper.Native.purchase("gem_100", "p1", "fw");
        awaitPurchaseScreen();
        restart();
        YWPKPaymentHelper.Native.restore();
        assertTrue(awaitNative("onPurchase(").matches("onPurchase\\(14, \"\", \"\\d+\", .*"));
    }

    @Test
    public void signatureThatDoesNotVerifyIsNeitherConsumedNorDelivered() throws Exception {
        // Payment and delivery are both switched on, so what is checked is code 10, the purchase
        // still owned, and no transaction marked delivered.
        PaymentStandIns.billing.setPaid(true);
        PaymentStandIns.server.setDeliver(true);
        YWPKPaymentHelper.Native.purchase("gem_100", "p1", "fw");
        KuronekoPaymentActivity screen = open(awaitPurchaseScreen());
        // The screen started the store's buy flow for a result; the test answers with RESULT_OK
        // and hands the same intent back as the data.
        ShadowActivity.IntentForResult play = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).receiveResult(play.intent, Activity.RESULT_OK, play.intent);
        assertTrue(awaitNative("onPurchase(").startsWith("onPurchase(10, "));
        // One purchase is still owned, so it was not consumed.
        assertEquals(1, owned());
        for (JSONObject trx : PaymentStandIns.server.transactions().values()) assertFalse(trx.optBoolean("delivered"));
    }

    @Test
    public void consumePurchaseConsumesTheOwnedPurchase() throws Exception {
        PlayBillingService store = PaymentStandIns.billing;
        // The purchase is made directly on the billing service, not through the helper, so only
        // consumePurchase is exercised.
        store.setPaid(true);
        Bundle sku = new Bundle();
        sku.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(List.of("gem_100")));
        store.getSkuDetails(3, activity.getPackageName(), "inapp", sku);
        // The payload "9,p1" uses the same 9 and p1 later given to consumePurchase.
        store.getBuyIntent(3, activity.getPackageName(), "gem_100", "inapp", "9,p1");
        // The purchase token comes from the first purchase data JSON, and consumePurchase is given
        // it.
        String token = new JSONObject(store.getPurchases(3, activity.getPackageName(), "inapp", null)
                .getStringArrayList("INAPP_PURCHASE_DATA_LIST").get(0)).getString("purchaseToken");
        YWPKPaymentHelper.Native.consumePurchase(false, "9", "gem_100", token, "p1");
        // The consume is not finished when the call returns, so the test waits until the owned
        // count drops to 0.
        await(() -> owned() == 0);
    }

    @Test
    public void errorLogKeptWhileServerIsDownIsSentAtNextStart() throws Exception {
        YWPKPaymentHelper.Native.purchase("gem_100", "p1", "fw");
        Intent screen = awaitPurchaseScreen();
        // The server is stopped and its field cleared before the screen opens, so the error report
        // made for this purchase cannot be delivered during this run.
        PaymentStandIns.server.stop();
        PaymentStandIns.server = null;
        open(screen);
        // The purchase ends with code 2; its transaction key is kept to match the error log later.
        String trx = awaitNative("onPurchase(2, ").split("\"")[3];
        Thread.sleep(1000); // the failed send is queued again, and its sender waits
        restart();
        // The restart puts a server back in PaymentStandIns, and the kept error log is sent to it.
        await(() -> !PaymentStandIns.server.errorLogs().isEmpty());
        // The extra wait gives a second send time to arrive, so the count of exactly one shows the
        // log is sent once.
        Thread.sleep(500);
        assertEquals(1, PaymentStandIns.server.errorLogs().size());
        JSONObject log = PaymentStandIns.server.errorLogs().get(0);
        assertEquals(trx, log.getString("trx_seq"));
        // The single log names the purchase's transaction and carries level code -61.
        assertEquals("-61", log.getString("level_code"));
    }

    @Test
    public void releaseWithPurchaseScreenUpEndsTheScreenOnPurpose() throws Exception {
        PaymentStandIns.billing.setPaid(true);
        YWPKPaymentHelper.Native.purchase("gem_100", "p1", "fw");
        KuronekoPaymentActivity screen = open(awaitPurchaseScreen());
        // Finishing the app while the purchase screen is up throws a RuntimeException once the
        // looper runs.
        assertThrows(RuntimeException.class, () -> {
            app.finish();
            shadowOf(Looper.getMainLooper()).idle();
        });
        // The purchase screen is left finishing.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void supportMailsOpenAMailChooser() {
        // The support mail goes out as a chooser whose EXTRA_INTENT is a SENDTO intent to a fixed
        // mailto address, its text holding the member and transaction ids on lines of their own.
        YWPKPaymentHelper.getPaymentClient().sendSupportMailToIxrorioCS("g1", "m1", "7");
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:cs-support@mail.example", mail.getDataString());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("\nMemberID:m1\nTransactionID:7\n"));
        // The other support mail is addressed to the recipient given and carries the given
        // subject.
        YWPKPaymentHelper.getPaymentClient().sendSupportMailToOtherCS("g1", "m1", "7", "cs@game.example", "Help", "Body");
        mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:cs@game.example", mail.getDataString());
        assertEquals("Help", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
