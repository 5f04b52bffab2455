/*
 * Runs KuronekoPayment under Robolectric against a PlayBillingService, bound as Play's billing
 * service and set to paid, and a PaymentServer shared by the whole class. Purchase tests call
 * requestPurchase, replay Play's purchase screen with payInPlay, then poll with await for the
 * listener's result and, where checked, for the store to own nothing. The other tests check the
 * payload helpers, SkuDetails prices and the mapping of Play response codes to levels.
 */
package com.ixrorio.kuronekopayment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.PlayBillingService;

import example.billing.PaymentServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The library's rules, with the stand-ins for Play billing and the payment server. */
@RunWith(PaymentTestRunner.class)
public class KuronekoPaymentTest {
    private static PaymentServer server;
    private PlayBillingService store;
    private Activity activity;
    private KuronekoPayment payment;

    @Before
    public void device() throws Exception {
        if (server == null) server = PaymentServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        store = new PlayBillingService(activity.getApplication());
        // Unpaid, the store answers getBuyIntent with response code 1 and makes no purchase.
        store.setPaid(true);
        // Registers the store under the bind action and package com.android.vending, so a
        // bindService with that intent is handed this store's binder.
        String bind = "com.android.vending.billing.InAppBillingService.BIND";
        ComponentName service = new ComponentName("com.android.vending", "InAppBillingService");
        shadowOf(activity.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(activity.getPackageManager()).addIntentFilterForService(service, new IntentFilter(bind));
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(bind).setPackage("com.android.vending"), service, store);
    }

    @After
    public void release() {
        if (payment != null) payment.releaseResource();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Runs the main looper and sleeps 50 ms between checks so posted work can finish; after 400
     * failed checks, about 20 s of sleep, the test fails with timed out.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; !condition.call(); i++) {
            assertTrue("timed out", i < 400);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /** The purchase screen the library starts, and Play's answer to it: paid. */
    private void payInPlay() throws Exception {
        Intent[] screen = new Intent[1];
        await(() -> (screen[0] = shadowOf(activity).getNextStartedActivity()) != null);
        KuronekoPaymentActivity kpa = Robolectric.buildActivity(KuronekoPaymentActivity.class, screen[0]).setup().get();
        // Hands the activity back, with RESULT_OK, the very intent it started for a result, so
        // whatever extras that intent carries come back as the result.
        ShadowActivity.IntentForResult play = shadowOf(kpa).getNextStartedActivityForResult();
        shadowOf(kpa).receiveResult(play.intent, Activity.RESULT_OK, play.intent);
    }

    /**
     * consumePurchase removes a purchase from the store, so zero here means every purchase was
     * consumed.
     */
    private int owned() throws Exception {
        return store.getPurchases(3, activity.getPackageName(), "inapp", null)
                .getStringArrayList("INAPP_PURCHASE_DATA_LIST").size();
    }

    @Test
    public void verifiedPurchaseIsConsumedDeliveredAndReportedWithItsPayload() throws Exception {
        server.setDeliver(true);
        // The game's verifier: here it trusts the store's signature.
        payment = KuronekoPayment.getInstance(activity, new BillingGameInfo("g1", "4", "", (data, signature) -> true));
        PaymentResult[] result = new PaymentResult[1];
        String[] trx = new String[1];
        payment.requestPurchase(new Product.Builder("gem_100").payload("p1").reqDecriptionToGameServer("fw").build(), "m1",
                (id, r) -> { trx[0] = id; result[0] = r; });
        payInPlay();
        // Waits both for the listener and for the store to own nothing, that is, for the purchase
        // to be consumed.
        await(() -> result[0] != null && owned() == 0);

        assertEquals(PaymentResult.Level.RESULT_OK, result[0].getLevel());
        assertEquals("p1", result[0].getDeveloperPayload());
        assertEquals("fw", result[0].getForwardTrx());
        assertEquals("fw", result[0].getGameServerResponseContent());
        assertEquals("JPY", result[0].getCurrencyCode());
        assertEquals("120", result[0].getVerifiedPurchase().price);
        // The id given to the listener is both the verified purchase's payment sequence and the
        // key of the server's record.
        assertEquals(trx[0], result[0].getVerifiedPurchase().paymentSeq);
        assertTrue(server.transactions().get(trx[0]).getBoolean("delivered"));
    }

    @Test
    public void refusedDeliveryOfAProductWithNoDescriptionIsCancelledWithItsPurchase() throws Exception {
        payment = KuronekoPayment.getInstance(activity, new BillingGameInfo("g1", "4", "", (data, signature) -> true));
        PaymentResult[] result = new PaymentResult[1];
        payment.requestPurchase(new Product.Builder("gem_100").payload("p1").build(), "m1", (id, r) -> result[0] = r);
        payInPlay();
        // The server lists the order only as undelivered; Cancel, then OK, ends the purchase.
        for (int button : new int[] {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEGATIVE}) {
            // Each round waits for a dialog to show, clicks its negative button, then runs the
            // main looper so the click's work is done before the next wait.
            await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
            ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        await(() -> result[0] != null);

        // The purchase is reported as a delivery error, yet its verified price of ¥120 is still
        // filled in.
        assertEquals(PaymentResult.Level.DELIVER_ITEM_ERROR, result[0].getLevel());
        assertEquals("120", result[0].getVerifiedPurchase().price);
    }

    @Test
    public void consumeLeftFromALastRunIsRetriedOnceBillingIsSetUp() throws Exception {
        // Leaves an owned purchase in the store: getSkuDetails first puts gem_100 in the
        // catalogue, without which getBuyIntent answers 4, and 5,p1 is what composeDevPayload
        // builds from transaction 5 and p1.
        Bundle sku = new Bundle();
        sku.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(List.of("gem_100")));
        store.getSkuDetails(3, activity.getPackageName(), "inapp", sku);
        store.getBuyIntent(3, activity.getPackageName(), "gem_100", "inapp", "5,p1");
        String token = new org.json.JSONObject(store.getPurchases(3, activity.getPackageName(), "inapp", null)
                .getStringArrayList("INAPP_PURCHASE_DATA_LIST").get(0)).getString("purchaseToken");
        KuronekoPaymentDatabase db = new KuronekoPaymentDatabase(activity);
        db.insertConsumeLog("5", "gem_100", token);
        db.close();

        // The verifier rejects every signature, yet the purchase is still expected to be consumed.
        payment = KuronekoPayment.getInstance(activity, new BillingGameInfo("g1", "4", "", (data, signature) -> false));
        await(() -> owned() == 0);
    }

    @Test
    public void developerPayloadCarriesTheTransactionNumber() {
        // The number and payload are joined by a comma, and an empty payload leaves a space after
        // it; getPayload takes what follows the first comma, or an empty string when there is
        // none.
        assertEquals("12,a,b", BillingServiceUtils.composeDevPayload("12", "a,b"));
        assertEquals("12, ", BillingServiceUtils.composeDevPayload("12", ""));
        assertEquals("12", BillingServiceUtils.getSeqNoFromDevPayload("12,a,b"));
        assertEquals("a,b", BillingServiceUtils.getPayload("12,a,b"));
        assertEquals("", BillingServiceUtils.getPayload("a"));
    }

    @Test
    public void skuPriceComesFromMicrosOrTheSignedPrice() throws Exception {
        // Micros are divided by a million, so 120000000 gives 120 and 990000 gives 0.99; without
        // micros, the price string ￥120 or ¥120 gives 120, and ¥ gives JPY.
        assertEquals("120", new SkuDetails("{\"price_amount_micros\":120000000,\"price_currency_code\":\"JPY\"}").getPrice());
        assertEquals("JPY", new SkuDetails("{\"price_amount_micros\":120000000,\"price_currency_code\":\"JPY\"}").getCurrencyCode());
        assertEquals("0.99", new SkuDetails("{\"price_amount_micros\":990000,\"price_currency_code\":\"USD\"}").getPrice());
        assertEquals("120", new SkuDetails("{\"price\":\"￥120\"}").getPrice());
        assertEquals("JPY", new SkuDetails("{\"price\":\"¥120\"}").getCurrencyCode());
    }

    @Test
    public void playResponseCodesMapToLevelsInOrder() {
        // Code 1 is the user's cancel; 6, and codes outside the known ones such as -1 and 99, give
        // RESULT_ERROR.
        assertEquals(PaymentResult.Level.RESULT_USER_CANCELED, PaymentResult.Level.valueOf(1));
        assertEquals(PaymentResult.Level.RESULT_ERROR, PaymentResult.Level.valueOf(6));
        assertEquals(PaymentResult.Level.RESULT_ERROR, PaymentResult.Level.valueOf(-1));
        assertEquals(PaymentResult.Level.RESULT_ERROR, PaymentResult.Level.valueOf(99));
    }
}
