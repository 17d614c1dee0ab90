/*
 * Flags an input field as in error when its trimmed text is empty, by showing an error hint and a
 * warning icon at the right end. The flag clears as soon as any text is typed. validate runs the
 * check, and toggleErrorState makes the shared changes to the hint, icon and flag.
 */
package com.valrenex.tokknox.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.EditText;

import com.valrenex.tokknox.R;

/**
 * 
 * Shows an error state when user input is empty, a hint text
 * will show for instructions.
 *
 */
public class NonEmptyEditText extends EditText {

    private boolean inError = false;
    private CharSequence normalHint;
    private CharSequence errorHint;
    
    public boolean isInErrorState() {
        return inError;
    }
    
    public void toggleErrorState(boolean on, CharSequence hint) {
        if(!on) {
            setHint(normalHint);
            setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            inError = false;
        } else {
            // A null hint uses errorHint, which itself falls back to the normal hint.
            setHint(hint == null ? errorHint : hint);
            setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.triangular_warning, 0);
            inError = true;
        }
    }
    
    /**
     * 
     * @return  Trimmed user input or <code>null</code> if empty or
     *          one or more characters but space.
     */
    public String validate() {
        // Trimming makes blank input count as empty: three spaces become length 0, so the error is
        // set and null is returned.
        String theText = getText().toString().trim();
        if (theText.length() == 0) {
            toggleErrorState(true, null);
            theText = null;
        } else
            toggleErrorState(false, null);

        return theText;

    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // Any non-empty text clears the error, including spaces that validate would still reject.
        if (isInErrorState() && text.length() > 0) {
            // clear any error
            toggleErrorState(false, null);
        }
    }

    public NonEmptyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Read before errorHint so the normal hint can be restored when the error clears and can
        // also serve as the fallback error hint.
        normalHint = getHint();
        TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.NonEmptyEditText);
        errorHint = arr.getString(R.styleable.NonEmptyEditText_errorHint);
        if (errorHint == null || errorHint.length() == 0) {
            errorHint = normalHint;
        }
        arr.recycle();
    }
    
}
