/*
 * Bridges native code and the edit-box dialog. Native calls showEditTextDialog, which decodes the
 * text and posts the arguments to this main-looper handler, so the dialog is built on the UI
 * thread. The dialog's edits and final result come back through setEditTextChanged and
 * setEditTextDialogResult as UTF-8 bytes. The constructor must run first, since it sets the static
 * instance and activity that the static methods use, and it registers a layout listener that keeps
 * sending the visible window height to native.
 */
package com.example.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.example.sgf.MainActivity;

import java.nio.charset.StandardCharsets;

public class YWPEditBoxHandler extends Handler {
    private static final boolean debugEnabled = false;

    private static MainActivity mainActivity;

    public static final int HANDLER_SHOW_EDITBOX_DIALOG = 1;

    private static YWPEditBoxHandler instance;
    private final YWPEditBoxHandler.KeyboardHeightListener keyboardListener;

    public YWPEditBoxHandler(MainActivity activity) {
        super(Looper.getMainLooper());
        mainActivity = activity;
        // Only one handler is tracked; a later construction replaces it for the static entry
        // points.
        instance = this;
        keyboardListener = new KeyboardHeightListener() {
            @Override
            public void onKeyboardHeightChanged(int height) {
                // Forwards the value to native on every global layout, whether or not it changed.
                YWPEditBoxHandler.nativeSetKeyboardHeight(height);
            }
        };
        setKeyboardListener(keyboardListener);
    }

    private void showEditBoxDialog(Message msg) {
        // msg.obj must be an EditBoxArgs, as built by showEditTextDialogImpl.
        YWPEditBoxHandler.EditBoxArgs args = (YWPEditBoxHandler.EditBoxArgs) msg.obj;
        new YWPEditBoxDialog(
                mainActivity,
                args.hint,
                args.text,
                args.inputType,
                args.inputFlag,
                args.imeAction,
                args.maxLength,
                args.leftMargin,
                args.rightMargin,
                args.topMargin
        ).show();
    }

    public static void copyToClipboard(final String text) {
        // Run this code on the UI thread
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ClipboardManager clipboard = (ClipboardManager) mainActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("text_data", text);
                // Replaces whatever the primary clip held before.
                clipboard.setPrimaryClip(clip);
            }
        });
    }

    public static void setEditTextChanged(String text) {
        // Encodes as UTF-8 for native; for example, "é" becomes two bytes.
        nativeSetEditTextChanged(text.getBytes(StandardCharsets.UTF_8));
    }

    public static void setEditTextDialogResult(String text) {
        nativeSetEditTextDialogResult(text.getBytes(StandardCharsets.UTF_8));
    }

    public static void showEditTextDialog(final String hint,
                                          final byte[] textBytes,
                                          final int inputMode,
                                          final int inputFlag,
                                          final int returnType,
                                          final int maxLength,
                                          final int leftMargin,
                                          final int rightMargin,
                                          final int topMargin) {
        // instance is set by the constructor, so that must have run before native calls this.
        instance.showEditTextDialogImpl(hint, textBytes, inputMode, inputFlag, returnType, maxLength, leftMargin, rightMargin, topMargin);
    }

    @Override
    public void handleMessage(Message msg) {
        // Only HANDLER_SHOW_EDITBOX_DIALOG is acted on; other codes are ignored.
        switch (msg.what) {
            case HANDLER_SHOW_EDITBOX_DIALOG: {
                showEditBoxDialog(msg);
                break;
            }
        }
    }

    public interface KeyboardHeightListener {
        void onKeyboardHeightChanged(int height);
    }

    public final void setKeyboardListener(final KeyboardHeightListener listener) {
        // Listens on the first child of the activity's content view, so the content must be set
        // before this handler is constructed.
        final ViewGroup rootViewGroup = mainActivity.findViewById(android.R.id.content);
        final View rootView = rootViewGroup.getChildAt(0);

        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            private final Rect rect = new Rect();

            @Override
            public void onGlobalLayout() {
                // The rect is reused across calls; its height is the part of the window left
                // visible, which shrinks when the keyboard covers the window.
                rootView.getWindowVisibleDisplayFrame(this.rect);
                listener.onKeyboardHeightChanged(this.rect.height());
            }
        });
    }


    public void showEditTextDialogImpl(final String hint,
                                       final byte[] textBytes,
                                       final int inputMode,
                                       final int inputFlag,
                                       final int returnType,
                                       final int maxLength,
                                       final int leftMargin,
                                       final int rightMargin,
                                       final int topMargin) {
        // Null bytes make the String constructor throw, which leaves the empty default; malformed
        // UTF-8 is replaced rather than thrown.
        String text = "";
        try {
            text = new String(textBytes, StandardCharsets.UTF_8);
        } catch (Exception ignored) {
        }

        final Message message = new Message();
        message.what = YWPEditBoxHandler.HANDLER_SHOW_EDITBOX_DIALOG;
        message.obj = new YWPEditBoxHandler.EditBoxArgs(
                hint,
                text,
                inputMode,
                inputFlag,
                returnType,
                maxLength,
                leftMargin,
                rightMargin,
                topMargin
        );
        // Queued on the main looper, so the dialog is created and shown on the UI thread even when
        // the caller is on another thread.
        sendMessage(message);
    }

    private static native void nativeSetEditTextDialogResult(byte[] text);

    private static native void nativeSetEditTextChanged(byte[] text);

    private static native void nativeSetKeyboardHeight(int keyboardHeight);

    /**
     * Carries showEditTextDialogImpl's arguments to handleMessage; imeAction holds the caller's
     * returnType code.
     */
    public static class EditBoxArgs {
        public String text;
        public String hint;
        public int inputType;
        public int inputFlag;
        public int imeAction;
        public int maxLength;
        public int leftMargin;
        public int rightMargin;
        public int topMargin;

        public EditBoxArgs(String hint, String text,
                           int inputType, int inputFlag, int imeAction, int maxLength,
                           int leftMargin, int rightMargin, int topMargin) {
            this.text = text;
            this.hint = hint;
            this.inputType = inputType;
            this.inputFlag = inputFlag;
            this.imeAction = imeAction;
            this.maxLength = maxLength;
            this.leftMargin = leftMargin;
            this.rightMargin = rightMargin;
            this.topMargin = topMargin;
        }
    }
}
