package com.valrenex.tokknox.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valrenex.tokknox.coreui.R;

/**
 * A button with a title and an attached progress bar for use when loading more.
 */
public class LoadMoreButton extends FrameLayout {

    private ProgressBar progress;
    private TextView text;

    public LoadMoreButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initUI(context);
    }

    public LoadMoreButton(Context context) {
        super(context);
        initUI(context);
    }

    private void initUI(Context context) {
        LayoutInflater.from(context).inflate(R.layout.button_load_more, this);
        progress = (ProgressBar) findViewById(R.id.button_load_more_progress);
        text = (TextView) findViewById(R.id.button_load_more_text);

        // Set after inflation so the background applies to this frame, not to the inflated
        // children.
        setBackgroundResource(R.drawable.accented_button_background);
    }

    /**
     * @return true if the button is currently loading (i.e. the progress bar is shown)
     */
    public boolean isLoading() {
        // Loading state is read from the progress bar's visibility rather than kept in a separate
        // field.
        return progress.getVisibility() == View.VISIBLE;
    }


    /**
     * Set if this button should currently be loading (i.e. show the progress bar)
     */
    public void setLoading(boolean value) {
        // The text is made invisible, not gone, so the button keeps its size while the progress
        // bar shows; the button is disabled while loading so it cannot be pressed twice.
        if (value) {
            progress.setVisibility(View.VISIBLE);
            text.setVisibility(View.INVISIBLE);
            setEnabled(false);
        } else {
            progress.setVisibility(View.INVISIBLE);
            text.setVisibility(View.VISIBLE);
            setEnabled(true);
        }
    }

    /**
     * Toggle displaying the progress bar.
     *
     * @return true if the progress bar is now showing
     */
    public boolean toggle() {
        // Returns true only when this call switched the button into the loading state.
        boolean toggled = false;

        if (isLoading()) {
            setLoading(false);
        } else {
            setLoading(true);
            toggled = true;
        }

        return toggled;
    }

    public void setText(String newText) {
        text.setText(newText);
    }

    public void setTextColor(ColorStateList color) {
        text.setTextColor(color);
    }

}
