/*
 * EditText that lets one listener see each key event before the input method does. If no listener
 * is set, or the listener returns false, the default pre-IME handling runs.
 */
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
        boolean handled = false;
        if (keyPreImeListener != null) {
            handled = keyPreImeListener.onKey(this, keyCode, event);
        }
        if (!handled) {
            handled = super.onKeyPreIme(keyCode, event);
        }
        return handled;
    }

    /**
     * Passing null removes the listener and leaves only the default handling.
     */
    public void setOnKeyPreImeListener(View.OnKeyListener onKeyPreImeListener) {
        this.keyPreImeListener = onKeyPreImeListener;
    }
}
