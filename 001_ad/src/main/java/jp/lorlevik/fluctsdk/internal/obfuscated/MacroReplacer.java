/*
 * Scans the input once, character by character. Plain text is copied to the output, and text after
 * a '[' is buffered as a macro name. A closing ']' triggers a lookup through getUrlEncodedVal: a
 * value replaces the whole bracketed macro, and a null result restores the macro unchanged.
 * Brackets that never pair up are written back as they were.
 */
package jp.lorlevik.fluctsdk.internal.obfuscated;

import androidx.annotation.NonNull;

import jp.lorlevik.fluctsdk.shared.vast.MacroKeyValue;

/**
 * Replaces [macros] found in a string with their URL-encoded values from a
 * {@link MacroKeyValue}. Macros without a value are kept as they are.
 */
public class MacroReplacer {

    @NonNull
    public static String replaceMacros(@NonNull String input, @NonNull MacroKeyValue macroKeyValue) {

        StringBuilder currentMacro = new StringBuilder();
        StringBuilder output = new StringBuilder();

        boolean inMacro = false;
        char currentChar;

        for (int index = 0; index < input.length(); index++) {
            currentChar = input.charAt(index);
            if (currentChar == '[') {
                if (inMacro) {
                    // A second '[' starts a new macro; the earlier text is kept as is.
                    output.append('[').append(currentMacro);
                    currentMacro = new StringBuilder();
                } else {
                    inMacro = true;
                }
            } else if (currentChar == ']') {

                if (inMacro) {

                    String value = macroKeyValue.getUrlEncodedVal(currentMacro.toString());
                    // Example: with no value for "X", "a[X]b" stays "a[X]b". If "Y" has the
                    // encoded value "1", "[Y]" becomes "1".
                    if (value == null) {
                        output.append('[').append(currentMacro).append(']');
                        currentMacro = new StringBuilder();
                    } else {
                        output.append(value);
                        currentMacro = new StringBuilder();
                    }
                    inMacro = false;
                } else {
                    // A ']' outside a macro is plain text, so "a]b" stays as is.
                    output.append(currentChar);
                }
            } else {
                if (inMacro) {
                    currentMacro.append(currentChar);
                } else {
                    output.append(currentChar);
                }
            }
        }
        // A macro still open at the end is restored with its opening bracket, so "ab[cd" stays
        // "ab[cd".
        if (inMacro) {
            output.append('[').append(currentMacro);
        }

        return output.toString();
    }
}
