/*
 * Keeps a name typed into an EditText free of certain characters and capped at 50 characters. When
 * the text holds any of those characters, onTextChanged replaces it with a stripped copy and moves
 * the cursor to the end. afterTextChanged then cuts anything past 50 characters, using the length
 * recorded in onTextChanged.
 */
package com.miui.torrera.view;

import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.widget.EditText;

import java.util.regex.Pattern;

public class NameTextWatcher implements TextWatcher {
    final int maxLength = 50;

    private EditText editText;
    private int lastLength = 0;
    int selectionEnd = 0;

    public NameTextWatcher(EditText editText) {
        this.editText = editText;
    }

    public static String stripIllegalChars(String str) {
        // The bracket class removes / : * ? < > | " newline and tab; inside it the backslash only
        // escapes the colon.
        return Pattern.compile("[/\\:*?<>|\"\n\t]").matcher(str).replaceAll("");
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        Log.i("NameTextWatcher", "beforeTextChanged");
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        this.lastLength = before + count;
        String str = this.editText.getText().toString();
        String strippedStr = stripIllegalChars(str);
        if (!str.equals(strippedStr)) {
            this.editText.setText(strippedStr);
            this.editText.setSelection(this.editText.length());
        }
        // This length, measured after stripping, is what afterTextChanged checks against 50.
        this.lastLength = this.editText.length();
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Text past index 50 is cut, and the cursor is put back where it was.
        if (this.lastLength > 50) {
            // Example: pasting 60 characters with the cursor at 60 leaves the first 50 and puts
            // the cursor at 50.
            this.selectionEnd = this.editText.getSelectionEnd();
            s.delete(50, s.length());
            this.editText.setText(s.toString());
            this.editText.setSelection(Math.min(this.selectionEnd, this.editText.length()));
        }
    }
}
