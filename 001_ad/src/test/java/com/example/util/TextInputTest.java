/*
 * Tests the text input dialog the engine opens through YWPEditBoxHandler, and a clipboard copy the
 * engine asks for from its own thread. Each engine-side dialog call is followed by app.run before
 * the dialog is inspected. The text changes and the final result reach the engine as
 * nativeSetEditText calls, read back from the log.
 */
package com.example.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.example.sgf.MainActivity;
import com.example.sgf.SgfApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TextInputTest {
    @Rule public final SgfApp app = new SgfApp();

    @Test
    public void theDialogReportsItsTextAndTheVisibleHeightGoesToTheEngine() {
        MainActivity activity = app.start(null);
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        // With no keyboard up, the engine gets the full display height through
        // nativeSetKeyboardHeight.
        assertTrue(app.log().contains("nativeSetKeyboardHeight(" + height + ")"));
        app.clearLog();

        // Text "abc", plain text, no suggestions, Done, at most 5 characters, margins 10/20/30.
        YWPEditBoxHandler.showEditTextDialog("name", "abc".getBytes(StandardCharsets.UTF_8), 6, 1, 1, 5, 10, 20, 30);
        app.run(10);
        // The dialog is the latest one Robolectric shows, and its field is read from the private
        // editText field.
        YWPEditBoxDialog dialog = (YWPEditBoxDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        EditText edit = ReflectionHelpers.getField(dialog, "editText");
        LinearLayout.LayoutParams place = (LinearLayout.LayoutParams) edit.getLayoutParams();
        // The three margin arguments become the field's left, right and top margins: 10, 20 and
        // 30.
        assertEquals(List.of(10, 20, 30), List.of(place.leftMargin, place.rightMargin, place.topMargin));

        // updatePosition moves the top margin from 30 to 200; these static calls act on the open
        // dialog.
        YWPEditBoxDialog.updatePosition(200);
        YWPEditBoxDialog.clearEditText();
        app.run(10);
        assertEquals(200, ((LinearLayout.LayoutParams) edit.getLayoutParams()).topMargin);
        // The emptied field shows the engine's hint.
        assertEquals("name", edit.getHint().toString());
        // Eleven characters are appended, but the limit of 5 keeps "hello", which the engine gets
        // both as a change and as the result.
        edit.append("hello world");
        // Closing the keyboard dismisses the dialog and reports its text as the result.
        YWPEditBoxDialog.closeIMEKeyboard();
        app.run(10);
        assertFalse(dialog.isShowing());
        // Setting the input type sets the text again: "abc" comes more than once.
        assertEquals(List.of("nativeSetEditTextChanged(\"abc\")", "nativeSetEditTextChanged(\"\")",
                "nativeSetEditTextChanged(\"hello\")", "nativeSetEditTextDialogResult(\"hello\")"),
                app.log().stream().filter(l -> l.startsWith("nativeSetEditText")).distinct().toList());
    }

    @Test
    public void theEngineCopiesToTheClipboardFromItsThread() throws InterruptedException {
        MainActivity activity = app.start(null);
        // fromEngine runs the copy on a thread other than the main one; the copied text then sits
        // in the clipboard's first item.
        app.fromEngine(() -> YWPEditBoxHandler.copyToClipboard("code-123"));
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("code-123", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
