package com.example.util;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

public class YWPEditText extends EditText {

    private View.OnKeyListener keyPreImeListener = null;

    public YWPEditText(Context context) {
        super(context);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        boolean runSuper = false;
        if (keyPreImeListener != null) {
            runSuper = keyPreImeListener.onKey(this, keyCode, event);
        }
        if (!runSuper) {
            runSuper = super.onKeyPreIme(keyCode, event);
        }
        return runSuper;
    }

    /**
     * Passing null removes the listener, so every key goes to the default pre-IME handling.
     */
    public void setOnKeyPreImeListener(View.OnKeyListener onKeyPreImeListener) {
        this.keyPreImeListener = onKeyPreImeListener;
    }
}
