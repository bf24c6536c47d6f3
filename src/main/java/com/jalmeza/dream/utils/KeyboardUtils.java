/*
 * Shows or hides the soft keyboard for an EditText through InputMethodManager. Each call only
 * posts a Runnable to the view, so the keyboard changes later on the view's thread, not before the
 * method returns.
 */
package com.jalmeza.dream.utils;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Callers may be on a Timer thread, so the work is posted to the view's own thread.
 */
public class KeyboardUtils {

    public static void open(Context context, final EditText editText) {
        final InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        editText.post(new Runnable() {
            @Override
            public void run() {
                // Focus is requested first so that showSoftInput targets this field.
                editText.requestFocus();
                manager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }

    public static void close(Context context, final EditText editText) {
        final InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        editText.post(new Runnable() {
            @Override
            public void run() {
                // The window token is read when the Runnable runs, not when close is called.
                manager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            }
        });
    }
}
