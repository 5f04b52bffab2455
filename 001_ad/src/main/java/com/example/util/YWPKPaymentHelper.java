/*
 * Connects native game code to the KuronekoPayment billing client. init must run first: it stores
 * the member id and creates the shared static client, whose security callback checks purchase
 * signatures with RSA against a public key fetched from native code on each check. The nested
 * Native class holds the static entry points that configure the environment and prices, start
 * purchases, restores and consumes, and each of them reads the shared client through
 * getPaymentClient. Purchase outcomes come back through YwpPurchaseListener, which turns each
 * result level into an integer code and passes it to one of two native callbacks. pause and
 * destroy act on the same client, and destroy clears it.
 */
package com.example.util;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.example.sgf.R;
import com.ixrorio.kuronekopayment.BillingGameInfo;
import com.ixrorio.kuronekopayment.KPayLog;
import com.ixrorio.kuronekopayment.KuronekoPayment;
import com.ixrorio.kuronekopayment.Product;
import com.ixrorio.kuronekopayment.PurchaseListener;
import com.ixrorio.kuronekopayment.PaymentResult;
import com.ixrorio.kuronekopayment.util.Base64;
import com.ixrorio.kuronekopayment.util.Base64DecoderException;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

public class YWPKPaymentHelper {

    private static final String TAG = YWPKPaymentHelper.class.getSimpleName();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Null until init runs and again after destroy.
     */
    private static KuronekoPayment paymentClient;
    /**
     * Set by init and passed with every purchase request.
     */
    private static String memberId;

    static String getTag() {
        return TAG;
    }

    /**
     * Checks a SHA1withRSA signature over a string, using a Base64-encoded X.509 public key.
     */
    private static class RsaVerifier {
        private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";
        private static final String KEY_ALGORITHM = "RSA";

        /**
         * Decodes Base64 to DER bytes and builds an RSA key from them. Bad Base64 or a bad key
         * spec throws IllegalArgumentException, and a missing RSA provider throws
         * RuntimeException; these exceptions leave verify rather than becoming false.
         */
        private static PublicKey decodePublicKey(String pubKey) {
            try {
                byte[] derKey = Base64.decode(pubKey);
                return KeyFactory.getInstance(KEY_ALGORITHM)
                        .generatePublic(new X509EncodedKeySpec(derKey));
            } catch (NoSuchAlgorithmException e) {
                throw new RuntimeException(e);
            } catch (InvalidKeySpecException e) {
                throw new IllegalArgumentException(e);
            } catch (Base64DecoderException e) {
                throw new IllegalArgumentException(e);
            }
        }

        /**
         * Any failure during the check, including bad Base64 in the signature, returns false
         * instead of throwing. The data is hashed using the platform's default charset.
         */
        private static boolean verifySignature(PublicKey key, String data, String sig){
            try {
                Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
                signature.initVerify(key);
                signature.update(data.getBytes());
                return signature.verify(Base64.decode(sig));
            } catch (NoSuchAlgorithmException | InvalidKeyException | SignatureException | Base64DecoderException e){
                return false;
            }
        }

        public static boolean verify(String pubKey, String data, String sig) {
            // TextUtils.isEmpty is true for null or "", so any missing input returns false before
            // the key is decoded.
            if(TextUtils.isEmpty(data) || TextUtils.isEmpty(pubKey) || TextUtils.isEmpty(sig)){
                return false;
            }else{
                return verifySignature(decodePublicKey(pubKey), data, sig);
            }
        }
    }

    /**
     * Static methods called from native code, plus the native callbacks that receive purchase
     * results.
     */
    public static class Native {
        /**
         * Maps a PaymentResult level to the integer code the native side expects, then forwards
         * it to one of the two native callbacks.
         */
        static class YwpPurchaseListener implements PurchaseListener {
            /**
             * Chooses the native callback: false sends the full result to onPurchase, true sends
             * the shorter result to onPurchaseRestoredFromResume.
             */
            private final boolean restored;

            public YwpPurchaseListener() {
                this.restored = false;
            }

            public YwpPurchaseListener(boolean restored){
                this.restored = restored;
            }

            @Override
            public void onPurchase(String transactionId, PaymentResult billingResult) {
                KPayLog.d(getTag(), "Native YwpPurchaseListener onPurchase() start. transactionId = " + transactionId + ", result.getLevel() = " + billingResult.getLevel());

                // 13 is reported when no level below applies
                int result = 13;

                switch (billingResult.getLevel()){
                    case RESULT_OK:
                        // RESULT_OK becomes 0 only when the verified purchase is PURCHASED. Any
                        // other purchase state keeps 13. Codes 11 and 12 are never assigned in
                        // this switch.
                        switch (billingResult.getVerifiedPurchase().purchaseState){
                            case PURCHASED:
                                result = 0;
                                break;
                        }
                        break;

                    case BILLING_UNSUPPORTED:
                        result = 1;
                        break;

                    case RESULT_USER_CANCELED:
                        result = 2;
                        break;

                    case RESULT_SERVICE_UNAVAILABLE:
                        result = 3;
                        break;

                    case RESULT_BILLING_UNAVAILABLE:
                        result = 4;
                        break;

                    case RESULT_ITEM_UNAVAILABLE:
                        result = 5;
                        break;

                    case RESULT_DEVELOPER_ERROR:
                        result = 6;
                        break;

                    case RESULT_ERROR:
                        result = 7;
                        break;

                    case REMOTE_EXCEPTION:
                        result = 8;
                        break;

                    case GET_TRANSACTION_ID_ERROR:
                        result = 9;
                        break;

                    case SIGNATURE_VERIFICATION_ERROR:
                        result = 10;
                        break;

                    case NO_RESTORABLE_ITEMS:
                        result = 14;
                        break;

                    default:
                        break;
                }

                if(!restored) {
                    // When there is no verified purchase, paymentSeq and price are sent as ""
                    // rather than null.
                    Native.onPurchase(result,
                            billingResult.getVerifiedPurchase() != null ? billingResult.getVerifiedPurchase().paymentSeq : "",
                            transactionId,
                            billingResult.getCurrencyCode(),
                            billingResult.getVerifiedPurchase() != null ? billingResult.getVerifiedPurchase().price : "",
                            billingResult.getForwardTrx(),
                            billingResult.getDeveloperPayload());
                } else {
                    // The restored path sends only the result code, paymentSeq (or ""), forwardTrx
                    // and the developer payload.
                    Native.onPurchaseRestoredFromResume(result,
                            billingResult.getVerifiedPurchase() != null ? billingResult.getVerifiedPurchase().paymentSeq : "",
                            billingResult.getForwardTrx(),
                            billingResult.getDeveloperPayload());
                }
                KPayLog.d(getTag(), "Native YwpPurchaseListener onPurchase() end.");
            }
        }

        /**
         * The only method here that can set restored to true; purchase and restore both use the
         * no-argument constructor.
         */
        public static PurchaseListener createPurchaseListener(boolean restored){
            return new YwpPurchaseListener(restored);
        }
        public static void setEnvironment(int is_product) {
            KPayLog.d(YWPKPaymentHelper.getTag(), "Native setEnvironment() start.");

            // 1 selects DEVELOP and 2 selects RELEASE. Any other value leaves the client's current
            // mode unchanged.
            switch (is_product) {
                case 1:
                    YWPKPaymentHelper.getPaymentClient().setPaymentMode(KuronekoPayment.PaymentMode.DEVELOP);
                    break;
                case 2:
                    YWPKPaymentHelper.getPaymentClient().setPaymentMode(KuronekoPayment.PaymentMode.RELEASE);
                    break;
            }
            KPayLog.d(YWPKPaymentHelper.getTag(), "Native setEnvironment() end.");
        }

        public static void setIsAmazon(boolean is_amazon, int is_product) {
            KPayLog.d(YWPKPaymentHelper.getTag(), "Native setIsAmazon() start.");

            // Sets the environment before the Amazon flag, so a single call configures both.
            Native.setEnvironment(is_product);
            YWPKPaymentHelper.getPaymentClient().setIsAmazon(is_amazon);

            KPayLog.d(YWPKPaymentHelper.getTag(), "Native setIsAmazon() end.");
        }

        public static void putProductIdPrice(String productId, int price) {
            KPayLog.d(YWPKPaymentHelper.getTag(), "Native putProductIdPrice() start. productId = " + productId + ", price = " + price);
            YWPKPaymentHelper.getPaymentClient().putProductIdPrice(productId, price);
            KPayLog.d(YWPKPaymentHelper.getTag(), "Native putProductIdPrice() end.");
        }

        public static void clearProductIdPriceMap() {
            KPayLog.d(YWPKPaymentHelper.getTag(), "Native clearProductIdPriceMap() start.");

            YWPKPaymentHelper.getPaymentClient().clearProductIdPriceMap();

            KPayLog.d(YWPKPaymentHelper.getTag(), "Native clearProductIdPriceMap() end.");
        }

        public static void purchase(String productId, String developerPayload, String forwardTrx) {
            KPayLog.d(YWPKPaymentHelper.getTag(), "Native purchase() start.");
            // forwardTrx goes into the product through reqDecriptionToGameServer. The result
            // reaches native code through Native.onPurchase, because this listener is not in
            // restored mode.
            YWPKPaymentHelper.getPaymentClient().requestPurchase(new Product.Builder(productId).payload(developerPayload).reqDecriptionToGameServer(forwardTrx).build(), memberId, new YwpPurchaseListener());
            KPayLog.d(YWPKPaymentHelper.getTag(), "Native purchase() end.");
        }

        /**
         * JNI methods: the native library that implements them must be loaded before any listener
         * fires, or the call throws UnsatisfiedLinkError.
         */
        public static native void onPurchase(int result, String paymentSeq, String transactionId, String paymentCurrencyCode, String paymentPrice, String forwardTrx, String developerPayload);
        public static native void onPurchaseRestoredFromResume(int result, String productId, String forwardTrx, String developerPayload);

        public static void restore() {
            KPayLog.d(YWPKPaymentHelper.getTag(), "Native restore() start.");

            // Results of the restore are reported through Native.onPurchase, not
            // onPurchaseRestoredFromResume, because the listener is created with restored set to
            // false.
            YWPKPaymentHelper.getPaymentClient().restorePurchase(null, null, new YwpPurchaseListener());

            KPayLog.d(YWPKPaymentHelper.getTag(), "Native restore() end.");
        }

        public static void consumePurchase(boolean is_amazon, String paymentSeq, String productId, String purchaseToken, String developerPayload) {
            KPayLog.d(YWPKPaymentHelper.getTag(), "Native consumePurchase() start.");
            KuronekoPayment paymentClient = YWPKPaymentHelper.getPaymentClient();
            paymentClient.consumePurchase(is_amazon, paymentSeq, productId, purchaseToken, developerPayload);
            KPayLog.d(YWPKPaymentHelper.getTag(), "Native consumePurchase() end.");
        }
        public static native long getTrxSeq(String productId);
        /**
         * Supplies the Base64 public key that the signature callback in init passes to
         * RsaVerifier.
         */
        public static native String getResult();
    }

    /**
     * Every Native method dereferences this result, so calling one before init or after destroy
     * throws NullPointerException.
     */
    static KuronekoPayment getPaymentClient(){
        return paymentClient;
    }

    public static void init(Activity activity) {
        // The verifier reads the public key from Native.getResult() on every check, not once here.
        // The game's ids for the payment server come from the app's resources.
        memberId = activity.getString(R.string.payment_member_id);
        // The payment client is built from the game id, platform code and platform version
        // resources, plus the signature callback below.
        paymentClient = KuronekoPayment.getInstance(activity, new BillingGameInfo(activity.getString(R.string.payment_game_id),
                activity.getString(R.string.payment_platform_code), activity.getString(R.string.payment_platform_version),
                new BillingGameInfo.Security() {
            @Override
            public boolean verify(String signedData, String signature) {
                // If native code returns an empty or null key, verify returns false and the
                // purchase check fails.
                return RsaVerifier.verify(Native.getResult(), signedData, signature);
            }
        }));
    }

    public static void pause() {
        // The null check lets pause run safely before init or after destroy.
        if (paymentClient != null) {
            paymentClient.pause();
        }
    }

    public static void destroy() {
        // No null check here, so destroy must follow init and run only once per init.
        paymentClient.releaseResource();
        paymentClient = null;
    }

}
