package com.example.util;

/**
 * Stand-in: facade of the AppGuard tamper and cheat protection service, which is not here. Both
 * calls do nothing.
 */
public class YWPAppGuard {
    public static void setCallback() {
    }

    public static void setUserId(String userId) {
    }
}
