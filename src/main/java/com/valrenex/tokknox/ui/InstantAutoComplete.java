package com.valrenex.tokknox.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AutoCompleteTextView;

import com.valrenex.tokknox.R;

/**
 * 
 * Base class which shows the dropdown options when triggered by touching event
 * instead of typing text.
 *
 */
public class InstantAutoComplete extends AutoCompleteTextView {

    protected boolean inError;

    /**
     * Always returning true lets the dropdown filter and show even when the field is empty.
     */
    @Override
    public boolean enoughToFilter() {
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {

        super.onFocusChanged(focused, direction, previouslyFocusedRect);

        // Display the list of options as a dropdown list when user touches the
        // input box, if there are any. Makes it work more like a spinner
        if ((focused != false) && (getAdapter() != null)) {

            // Reassigning an empty text makes sure filtering runs on an empty query, so every
            // option is listed.
            if(getText().length() == 0)
                setText("");
            performFiltering(getText(), 0);
        }
    }

    @Override
    public void setOnClickListener(final OnClickListener listener) {
        // Every click listener is wrapped, so the dropdown still opens on a click even when a
        // caller installs its own listener or passes null.
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isFocused() && (getAdapter() != null)) {
                    if(getText().length() == 0)
                        setText("");
                    performFiltering(getText(), 0);
                }
                if(listener != null) {
                    listener.onClick(v);
                }
            }
        });
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {

        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // Typing any character clears the warning icon.
        if(inError && text.length() > 0) {
            // clear any error
            toggleErrorState(false);
        }
    }

    /**
     * The warning icon is drawn in the right compound drawable slot, and any other compound
     * drawables are cleared in both states.
     */
    public void toggleErrorState(boolean on) {
        if(!on) {
            setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            inError = false;
        } else {
            setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.triangular_warning, 0);
            inError = true;
        }
    }

    /**
     * Simple validation method to check user input if any.
     * 
     * @return  User input or <code>null</code> if empty.
     */
    public String validate() {
        String theText = null;

        // Only an empty field counts as an error. Text made up of whitespace is returned as it is.
        if(getText().length() == 0) {
            toggleErrorState(true);
        } else {
            toggleErrorState(false);
            theText = getText().toString();
        }

        return theText;
    }

    public InstantAutoComplete(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Installing the wrapping click listener is skipped in the layout editor preview.
        if(!isInEditMode())
            setOnClickListener(null);
    }

    public InstantAutoComplete(Context context, AttributeSet attrs) {
        super(context, attrs);
        if(!isInEditMode())
            setOnClickListener(null);
    }

    public InstantAutoComplete(Context context) {
        super(context);
        if(!isInEditMode())
            setOnClickListener(null);
    }
}
