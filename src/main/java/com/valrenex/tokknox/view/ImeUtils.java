/*
 * Static helper that asks the system input method manager to hide the soft keyboard for the window
 * that a given view is attached to.
 */
package com.valrenex.tokknox.view;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Input method helpers.
 */
public class ImeUtils {

    /**
     * Hides the soft keyboard that the view brought up.
     */
    public static void hideInputMethodEditor(Activity activity, View view) {
        final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the view's window token, so the view must be attached to a window. Flags 0 hides
        // the keyboard however it was shown.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    private ImeUtils() {}
}
