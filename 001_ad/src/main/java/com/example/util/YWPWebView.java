/*
 * WebView built on MainActivity's shared instance; its page-fit setter only turns zoom support on
 * or off.
 */
package com.example.util;

import android.webkit.WebView;

import com.example.sgf.MainActivity;

public class YWPWebView extends WebView {
    public void setScalesPageToFit(boolean enabled) {
        this.getSettings().setSupportZoom(enabled);
    }

    protected YWPWebView() {
        super(MainActivity.getInstance());
    }
}
