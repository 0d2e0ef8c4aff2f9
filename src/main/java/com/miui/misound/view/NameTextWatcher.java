/*
 * Keeps the text of an EditText free of the characters / : * ? < > | " newline and tab, and no
 * longer than 50 characters. onTextChanged filters the whole text and writes it back, which
 * re-enters the watcher once until the text matches the filtered form. afterTextChanged then trims
 * anything past 50.
 */
package com.miui.misound.view;

import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.widget.EditText;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NameTextWatcher implements TextWatcher {
    private static final String TAG = "NameTextWatcher";
    final int mMaxLenth = 50;
    private EditText editText;
    private int cou = 0;
    int selectionEnd = 0;                                                // 光标所在的位置

    public NameTextWatcher(EditText editText) {
        this.editText = editText;
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
        cou = before + count;
        String filtered = stringFilter(editText.getText().toString());
        if (!editText.getText().toString().equals(filtered)) {
            editText.setText(filtered);
            editText.setSelection(editText.length());
        }
        // Overwrites the sum set above with the length after filtering, which afterTextChanged
        // compares against mMaxLenth.
        cou = editText.length();
    }


    public void beforeTextChanged(CharSequence s, int start, int count,

                                  int after) {
        Log.i(TAG, "beforeTextChanged");
    }


    public void afterTextChanged(Editable s) {
        if (cou > mMaxLenth) {
            selectionEnd = editText.getSelectionEnd();
            s.delete(mMaxLenth, s.length());
            editText.setText(s.toString());//把最新修改的过后的值给输入框内
            // The caret is clamped to the new length, e.g. a caret at 53 in 55 characters ends at
            // 50.
            editText.setSelection(Math.min(selectionEnd, editText.length()));
        }


    }


    public static String stringFilter(String str) {
        String regEx = "[/\\:*?<>|\"\n\t]";                    //要过滤掉的字符串
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(str);
        return m.replaceAll("");
    }
}
