/*
 * Stand-in for PubMatic's OpenWrap SDK (com.pubmatic.sdk:openwrap), which is not served: only the
 * member the app calls. It keeps the application info the app hands over for its ad requests.
 */
package com.pubmatic.sdk.common;

import com.pubmatic.sdk.common.models.POBApplicationInfo;

public final class OpenWrapSDK {
    private static POBApplicationInfo applicationInfo;

    private OpenWrapSDK() {
    }

    public static void setApplicationInfo(POBApplicationInfo info) {
        applicationInfo = info;
    }
}
