/*
 * Shows a translucent dialog with a single text field, placed by the given margins and set up from
 * numeric input-type, flag and IME-action codes. It reports to YWPEditBoxHandler: each edit sends
 * the whole current text, and a keyboard submit or a close request sends the final text, hides the
 * keyboard and dismisses. onCreate builds the views and assigns the static handler, so
 * clearEditText, closeIMEKeyboard and updatePosition work only after a dialog has been created,
 * and they act on the most recently created one. Keyboard-driven layout changes move the field by
 * changing its top margin, and offset remembers how far it was raised.
 */
package com.example.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.sgf.MainActivity;

public class YWPEditBoxDialog extends Dialog {
    /**
     * Message codes handled by the static handler; the layout listener in onCreate also sends
     * MSG_UPDATE_POSITION itself.
     */
    private static final int MSG_UPDATE_POSITION = 4;
    private static final int MSG_CLOSE_IME = 3;
    private static final int MSG_CODE_5 = 5;
    private static final int MSG_CLEAR_TEXT = 6;

    private static final boolean DEBUG_ENABLED = false;

    private YWPEditText editText;

    private final String hint;
    private final String initialText;

    private final int inputTypeCode;
    private final int inputFlagCode;
    private final int imeActionCode;

    private final int maxLength;

    private final int leftMargin;
    private final int rightMargin;
    private final int topMargin;

    private int inputFlags;
    private int inputType;

    private boolean multiLine;
    /**
     * Holds the last raise of the field: it is negative after the layout shrinks (for example -820
     * when the bottom goes from 1920 to 1100) and 0 after it grows. It is added to every
     * MSG_UPDATE_POSITION target.
     */
    private int offset;

    /**
     * Static so the static request methods can reach the live dialog; each onCreate reassigns it,
     * so messages go to the newest dialog.
     */
    private static Handler handler;

    public YWPEditBoxDialog(Context context,
                       String hint,
                       String text,
                       int inputTypeCode,
                       int inputFlagCode,
                       int imeActionCode,
                       int maxLength,
                       int leftMargin,
                       int rightMargin,
                       int topMargin) {
        // Keeps the status bar only when the main activity asks for it and it is currently
        // showing; otherwise the translucent dialog is fullscreen. Reads
        // MainActivity.getInstance(), so that instance must already exist.
        super(context,
              MainActivity.getInstance().isShowStatusModel() && isStatusBarVisible()
              ? android.R.style.Theme_Translucent_NoTitleBar
              : android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);

        this.hint = hint;
        this.initialText = text;
        this.inputTypeCode = inputTypeCode;
        this.inputFlagCode = inputFlagCode;
        this.imeActionCode = imeActionCode;
        this.maxLength = maxLength;
        this.leftMargin = leftMargin;
        this.rightMargin = rightMargin;
        this.topMargin = topMargin;

        offset = 0;
    }

    /**
     * Posts the clear rather than doing it directly, so it runs on the main looper whatever thread
     * calls it; handler must already have been assigned by onCreate.
     */
    public static void clearEditText() {
        Message message = new Message();
        message.what = MSG_CLEAR_TEXT;
        handler.sendMessage(message);
    }

    /**
     * Submits the current text and dismisses through the same path as a keyboard action, run on
     * the main thread.
     */
    public static void closeIMEKeyboard() {
        Message message = new Message();
        message.what = MSG_CLOSE_IME;
        handler.sendMessage(message);
    }

    private void hideKeyboard() {
        InputMethodManager imm =
                (InputMethodManager) getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * Rounds to the nearest pixel; for example, 20 dp at density 2.75 gives 55.
     */
    private int dpToPx(float pValue) {
        final float density = getContext().getResources().getDisplayMetrics().density;
        return Math.round(pValue * density);
    }

    /**
     * The visible display frame starts below the status bar when one is shown, so a top above 0 is
     * taken to mean the bar is visible.
     */
    static boolean isStatusBarVisible() {
        Rect visibleWindowLocation = new Rect();
        MainActivity.getInstance().getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleWindowLocation);
        return visibleWindowLocation.top > 0;
    }

    private void showKeyboard() {
        InputMethodManager imm =
                (InputMethodManager) getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, 0);
    }

    /**
     * The field's new top margin becomes pos plus the current offset, so while the field is raised
     * for the keyboard, the requested position is shifted by the same amount.
     */
    public static void updatePosition(int pos) {
        Message message = new Message();
        message.what = MSG_UPDATE_POSITION;
        message.arg1 = pos;
        handler.sendMessage(message);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The back key and outside touches don't dismiss the dialog; in this code it closes only
        // by a submit or MSG_CLOSE_IME.
        setCancelable(false);

        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams contentParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);

        editText = new YWPEditText(getContext());
        // Returns true only for the back key, which marks it handled at the pre-IME stage; every
        // other key returns false.
        editText.setOnKeyPreImeListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });
        editText.addTextChangedListener(textWatcher);

        LinearLayout.LayoutParams editTextParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        editTextParams.leftMargin = leftMargin;
        editTextParams.rightMargin = rightMargin;
        editTextParams.topMargin = topMargin;

        editText.setBackgroundColor(Color.TRANSPARENT);
        editText.setTextColor(Color.BLACK);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        layout.addView(editText, editTextParams);

        setContentView(layout, contentParams);

        layout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) editText.getLayoutParams();
                // Skips the first layout (oldBottom 0), any layout whose bottom didn't move, and
                // every layout when the main activity fixes the field position.
                if (bottom != oldBottom && oldBottom != 0 && !MainActivity.getInstance().isEditTextPosFixModel()) {
                    offset = 0;
                    // When the layout shrinks, offset holds the negative change and arg1 is the
                    // unchanged margin; when it grows, offset is 0 and arg1 carries the change.
                    // Either way the handler sets topMargin to the old margin plus (bottom -
                    // oldBottom): with a margin of 900, 1920→1100 gives 80, and 1100→1920 restores
                    // 900.
                    if (bottom < oldBottom) {
                        offset = bottom - oldBottom;
                    }

                    Message message = new Message();
                    message.what = MSG_UPDATE_POSITION;
                    message.arg1 = layoutParams.topMargin + (offset == 0 ? (bottom - oldBottom) : 0);
                    handler.sendMessage(message);
                }
            }
        });

        // The system neither resizes nor pans the window for the keyboard; the field is moved by
        // the layout listener above instead.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        editText.setHint(hint);
        editText.setText(initialText);

        int imeOptions = editText.getImeOptions();
        // The no-extract flag stops the keyboard from replacing the dialog with a full-screen
        // editor in landscape.
        editText.setImeOptions(imeOptions | EditorInfo.IME_FLAG_NO_EXTRACT_UI);

        // Read again so that each action set below keeps the no-extract flag.
        imeOptions = editText.getImeOptions();

        // Maps the caller's type code to an Android input class; an unknown code leaves inputType
        // as it was.
        switch (inputTypeCode) {
        case typeMultilineText:
            inputType =
                    InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
            break;
        case typeEmailAddress:
            inputType = InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
            break;
        case typeSignedNumber:
            inputType = InputType.TYPE_CLASS_NUMBER
                    | InputType.TYPE_NUMBER_FLAG_SIGNED;
            break;
        case typePhone:
            inputType = InputType.TYPE_CLASS_PHONE;
            break;
        case typeUri:
            inputType = InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_URI;
            break;
        case typeDecimalNumber:
            inputType = InputType.TYPE_CLASS_NUMBER
                    | InputType.TYPE_NUMBER_FLAG_DECIMAL
                    | InputType.TYPE_NUMBER_FLAG_SIGNED;
            break;
        case typeText:
            inputType = InputType.TYPE_CLASS_TEXT;
            break;
        case typeNumberOnly:
            inputType = InputType.TYPE_CLASS_NUMBER;
            break;
        default:
            break;
        }

        if (multiLine) {
            inputType |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
        }

        editText.setInputType(inputType | inputFlags);

        switch (inputFlagCode) {
        case flagPassword:
            inputFlags = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
            break;
        case flagNoSuggestions:
            inputFlags = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
            break;
        case capWords:
            inputFlags = InputType.TYPE_TEXT_FLAG_CAP_WORDS;
            break;
        case capSentences:
            inputFlags = InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
            break;
        case capCharacters:
            inputFlags = InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
            break;
        default:
            break;
        }

        // Applies the class together with the flag chosen by inputFlagCode. An unknown code
        // adds no flag.
        editText.setInputType(inputType | inputFlags);

        // An unknown code falls back to no action, the same as imeActionNone.
        switch (imeActionCode) {
        case imeActionDone:
            editText.setImeOptions(imeOptions | EditorInfo.IME_ACTION_DONE);
            break;
        case imeActionGo:
            editText.setImeOptions(imeOptions | EditorInfo.IME_ACTION_GO);
            break;
        case imeActionNone:
            editText.setImeOptions(imeOptions | EditorInfo.IME_ACTION_NONE);
            break;
        case imeActionSearch:
            editText.setImeOptions(imeOptions | EditorInfo.IME_ACTION_SEARCH);
            break;
        case imeActionSend:
            editText.setImeOptions(imeOptions | EditorInfo.IME_ACTION_SEND);
            break;
        default:
            editText.setImeOptions(imeOptions | EditorInfo.IME_ACTION_NONE);
            break;
        }

        // Zero or a negative value means no length limit; setFilters replaces any filters the
        // field already had.
        if(maxLength > 0) {
            InputFilter[] filters = new InputFilter[1];
            filters[0] = new InputFilter.LengthFilter(maxLength);
            editText.setFilters(filters);
        }

        // The 200 ms delay makes focus, cursor placement and showSoftInput run after onCreate has
        // returned and the dialog is being shown; the cursor goes to the end of the initial text.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                editText.requestFocus();

                editText.setSelection(editText.length());

                showKeyboard();
            }
        }, 200);

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                    KeyEvent event) {
                // Without an IME action, only a key-down event submits the text
                if (actionId == EditorInfo.IME_NULL
                        && (event == null || event.getAction() != KeyEvent.ACTION_DOWN)) {
                    return false;
                }

                // Any other action, or a key-down with IME_NULL such as a hardware Enter, submits:
                // the whole text goes to native as UTF-8 and the dialog closes. Returning true
                // ends further handling of the action.
                String text = editText.getText().toString();
                YWPEditBoxHandler.setEditTextDialogResult(text);

                hideKeyboard();
                dismiss();

                return true;
            }
        });

        // Created at the end of onCreate, after editText exists, so every case below can use it.
        handler = new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case MSG_CLOSE_IME:
                    if (editText == null) {
                        break;
                    }

                    // Same submit sequence as the editor-action listener: send the result, hide
                    // the keyboard, then dismiss.
                    String text = editText.getText().toString();
                    YWPEditBoxHandler.setEditTextDialogResult(text);

                    hideKeyboard();
                    dismiss();

                    break;
                case MSG_UPDATE_POSITION: {
                    LinearLayout.LayoutParams layoutParams =
                            (LinearLayout.LayoutParams)editText.getLayoutParams();
                    // Adding offset applies the current raise to a value from updatePosition; for
                    // a value from the layout listener, it completes the shift computed there.
                    layoutParams.topMargin = msg.arg1 + offset;
                    editText.setLayoutParams(layoutParams);
                    break;
                }
                    case MSG_CLEAR_TEXT:
                        // Clearing fires the text watcher, so native receives an empty string.
                        editText.setText("");
                        break;
                default:
                    break;
                }
            }
        };
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches the field doesn't consume go to the main activity, so the screen behind the
        // translucent dialog still reacts to them.
        return MainActivity.getInstance().onTouchEvent(event);
    }

    private final TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(final CharSequence s, int start, int before, int count) {
            // Sends the full current text, not the changed span, on every edit, including edits
            // made by setText.
            YWPEditBoxHandler.setEditTextChanged(s.toString());
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    /**
     * Codes accepted as inputTypeCode; they are the caller's own numbering, not Android values.
     */
    private static final int typeMultilineText = 0;
    private static final int typeEmailAddress = 1;
    private static final int typeSignedNumber = 2;
    private static final int typePhone = 3;
    private static final int typeUri = 4;
    private static final int typeDecimalNumber = 5;
    private static final int typeText = 6;
    private static final int typeNumberOnly = 7;

    /**
     * Codes accepted as inputFlagCode, each mapped to one Android input flag.
     */
    private static final int flagPassword = 0;
    private static final int flagNoSuggestions = 1;
    private static final int capWords = 2;
    private static final int capSentences = 3;
    private static final int capCharacters = 4;

    /**
     * Codes accepted as imeActionCode, each mapped to one EditorInfo action.
     */
    private static final int imeActionNone = 0;
    private static final int imeActionDone = 1;
    private static final int imeActionSend = 2;
    private static final int imeActionSearch = 3;
    private static final int imeActionGo = 4;
}
