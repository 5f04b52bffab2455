package com.example.util;

/**
 * Stand-in: facade of the ad service (the ad SDKs' start-up, resume and new-intent hooks), which
 * is not here. Each hook does nothing.
 */
public class YWPAdManager {
    public static void onCreateAd() {
    }

    public static void onResumeAd() {
    }

    public static void onNewIntent() {
    }
}
