package com.example.util;

import android.app.Activity;

/**
 * Stand-in: facade of the rewarded-video ad service, which is not here. Nothing is loaded or
 * shown.
 */
public class YWPAdsManager {
    public YWPAdsManager(Activity activity) {
    }

    public void initialize() {
    }

    public static void loadRewardedVideoAdInterchange() {
    }

    public static void loadRewardedVideoAdNotEnough() {
    }

    public static void loadRewardedVideoAdSendToPost() {
    }

    public static void showRewardedVideoAd() {
    }
}
