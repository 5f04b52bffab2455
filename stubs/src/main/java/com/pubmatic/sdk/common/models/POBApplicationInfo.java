/*
 * Stand-in for PubMatic OpenWrap's POBApplicationInfo, which is not served: only the members the
 * app calls. It holds the app's store URL, which OpenWrap sends with its ad requests.
 */
package com.pubmatic.sdk.common.models;

import java.net.URL;

public class POBApplicationInfo {
    private URL storeURL;

    public void setStoreURL(URL storeURL) {
        this.storeURL = storeURL;
    }
}
