/*
 * Builds a Firebase Dynamic Link that carries a comeback code and reports the resulting URL to
 * native code. createDynamicLink picks an iOS bundle id from the running Android package name,
 * then asks Firebase for a short link. Both outcomes reach the native side through
 * dispatchUrlCompletion: on success it gets the short link and true, on failure the long link and
 * false.
 */
package com.example.util;

import android.app.Activity;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.example.sgf.MainActivity;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.ShortDynamicLink;

public class YWPDynamicLinkHelper {

    private static final boolean debugEnabled = false;
    private static final String TAG = "YWPDynamicLinkHelper";

    /**
     * Read once, when the class is initialized. MainActivity.getInstance() must already return the
     * activity before this class is first touched, because the field is never updated afterwards.
     */
    private static final Activity mainActivity = MainActivity.getInstance();

    /**
     * Implemented in the native library; it receives the link URL and whether the short-link
     * request succeeded.
     */
    private static native void onUrlCompletion(String url, boolean success);

    static void dispatchUrlCompletion(String url, boolean success) {
        onUrlCompletion(url, success);
    }

    public static void createDynamicLink(String code) {
        String link = "https://game.example/?comeback_code=" + code;

        String packageName = mainActivity.getPackageName();
        String iOSBundleID;
        // compareTo(...) == 0 is an exact string match. For example, "com.studio.YWP.prototype"
        // maps to "com.partner.ywpdev.ent", and any package not listed falls back to
        // "com.studio.YWP".
        if (packageName.compareTo("com.studio.YWP.debug") == 0) {
            iOSBundleID = "com.partner.ywp";
        } else if (packageName.compareTo("com.studio.YWP.alpha") == 0) {
            iOSBundleID = "com.partner.ywp";
        } else if (packageName.compareTo("com.studio.YWP.prototype") == 0) {
            iOSBundleID = "com.partner.ywpdev.ent";
        } else if (packageName.compareTo("com.studio.YWP.event") == 0) {
            iOSBundleID = "com.partner.ywpevent.ent";
        } else {
            iOSBundleID = "com.studio.YWP";
        }

        DynamicLink.Builder linkBuilder = FirebaseDynamicLinks.getInstance().createDynamicLink()
                .setLink(Uri.parse(link))
                .setDomainUriPrefix("https://links.example")
                .setAndroidParameters(new DynamicLink.AndroidParameters.Builder(packageName).build())
                .setIosParameters(new DynamicLink.IosParameters.Builder(iOSBundleID).setAppStoreId("YOUR_APP_STORE_ID").build());

        // The long link is built synchronously before the short-link request starts, so the
        // failure listener still has a URL to report.
        final DynamicLink dynamicLink = linkBuilder.buildDynamicLink();
        linkBuilder.buildShortDynamicLink()
                .addOnSuccessListener(new OnSuccessListener<ShortDynamicLink>() {
                    @Override
                    public void onSuccess(ShortDynamicLink result) {
                        dispatchUrlCompletion(result.getShortLink().toString(), true);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // On failure the long link is reported instead, so the native side gets a
                        // usable URL in both cases and uses the flag to tell them apart.
                        dispatchUrlCompletion(dynamicLink.getUri().toString(), false);
                    }
                });

    }

}
