package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for Google Play's in-app billing service (the Play store app, not here), bound with
 * the action com.android.vending.billing.InAppBillingService.BIND in package com.android.vending.
 * It keeps its own store: a catalogue of the SKUs it is asked about (any id Play could hold,
 * at ¥120) and the purchases it made, each signed with a key only this store holds.
 * It answers unpaid: a buy comes back canceled by the user and no purchase is made. Only code
 * among the tests sets it paid. It never makes a purchase of Google's test items (android.test.*).
 */
public class PlayBillingService extends IInAppBillingService.Stub {

    private static final long PRICE_AMOUNT_MICROS = 120000000L;

    private final Context context;
    private final Map<String, String> catalogue = new LinkedHashMap<>();
    /** Owned purchases by token: their data and signature. */
    private final Map<String, String[]> purchases = new LinkedHashMap<>();
    private PrivateKey signingKey;
    private boolean paid;

    public PlayBillingService(Context context) {
        this.context = context;
    }

    /** Tests only: buys are paid and become purchases. */
    public synchronized void setPaid(boolean paid) {
        this.paid = paid;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
    }

    /** Product ids as Play takes them; Google's static test items are not in this store. */
    private static boolean isProductId(String sku) {
        return sku != null && sku.matches("[a-z0-9][a-z0-9_.]*") && !sku.startsWith("android.test.");
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (!isProductId(sku)) continue;
            if (!catalogue.containsKey(sku)) {
                catalogue.put(sku, json("productId", sku, "type", "inapp", "price", "¥120", "title", sku,
                        "description", sku, "price_currency_code", "JPY", "price_amount_micros", PRICE_AMOUNT_MICROS));
            }
            details.add(catalogue.get(sku));
        }
        Bundle reply = new Bundle();
        reply.putInt("RESPONSE_CODE", 0);
        reply.putStringArrayList("DETAILS_LIST", details);
        return reply;
    }

    /**
     * The BUY_INTENT stands for Play's purchase screen: its intent carries what that screen gives
     * back to the app when it closes.
     */
    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        Bundle reply = new Bundle();
        if (!catalogue.containsKey(sku)) {
            reply.putInt("RESPONSE_CODE", 4);
            return reply;
        }
        if (!paid) {
            reply.putInt("RESPONSE_CODE", 1);
            return reply;
        }
        for (String[] owned : purchases.values()) {
            if (sku.equals(field(owned[0], "productId"))) {
                reply.putInt("RESPONSE_CODE", 7);
                return reply;
            }
        }
        int n = purchases.size() + 1;
        String token = "token." + System.nanoTime();
        String data = json("orderId", "GPA.0000-" + System.currentTimeMillis() + "-" + n, "packageName", packageName,
                "productId", sku, "purchaseTime", System.currentTimeMillis(), "purchaseState", 0,
                "developerPayload", developerPayload, "purchaseToken", token);
        String signature = sign(data);
        purchases.put(token, new String[] { data, signature });

        Intent screen = new Intent("com.android.vending.billing.PURCHASE");
        screen.putExtra("RESPONSE_CODE", 0);
        screen.putExtra("INAPP_PURCHASE_DATA", data);
        screen.putExtra("INAPP_DATA_SIGNATURE", signature);
        reply.putInt("RESPONSE_CODE", 0);
        reply.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, n, screen, PendingIntent.FLAG_IMMUTABLE));
        return reply;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<>(), data = new ArrayList<>(), signatures = new ArrayList<>();
        for (String[] owned : purchases.values()) {
            skus.add(field(owned[0], "productId"));
            data.add(owned[0]);
            signatures.add(owned[1]);
        }
        Bundle reply = new Bundle();
        reply.putInt("RESPONSE_CODE", 0);
        reply.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        reply.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        reply.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return reply;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return purchases.remove(purchaseToken) != null ? 0 : 8;
    }

    private String sign(String data) {
        try {
            if (signingKey == null) {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
                signingKey = generator.generateKeyPair().getPrivate();
            }
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(signingKey);
            signer.update(data.getBytes());
            return Base64.getEncoder().encodeToString(signer.sign());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String json(Object... keysAndValues) {
        try {
            JSONObject o = new JSONObject();
            for (int i = 0; i < keysAndValues.length; i += 2) o.put((String) keysAndValues[i], keysAndValues[i + 1]);
            return o.toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static String field(String json, String key) {
        try {
            return new JSONObject(json).getString(key);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
