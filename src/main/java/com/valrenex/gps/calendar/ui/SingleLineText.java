/*
 * Shows a labelled single-line string as read-only text and, on request, swaps in an editable
 * field through a ViewSwitcher. Once editing has begun, it returns the field's text under its key.
 * initialize must run first to set the label, key and value, and setHint changes only the edit
 * field's placeholder. Validation always passes, so any text, including an empty string, is
 * accepted.
 */
package com.valrenex.gps.calendar.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.valrenex.gps.library.R;

public class SingleLineText extends RelativeLayout implements StatsInput 
{
    private String statsKey;
    private String statsValue;
    private TextView statsLabel;
    private ViewSwitcher viewSwitcher;
    private TextView displayValue;
    private EditText editValue;

    public SingleLineText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // getContext returns the context passed to super, so inflation uses the same context the
        // constructor received.
        initUI(getContext());
    }

    public SingleLineText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initUI(getContext());
    }

    public SingleLineText(Context context) {
        super(context);
        initUI(getContext());
    }

    private void initUI(Context context)
    {
        LayoutInflater.from(context).inflate(R.layout.view_single_line_text, this, true);
        statsLabel = (TextView) findViewById(R.id.statsLabel);
        viewSwitcher = (ViewSwitcher) findViewById(R.id.viewSwitcher);
        displayValue = (TextView) findViewById(R.id.displayValue);
        editValue = (EditText) findViewById(R.id.editValue);
    }
    
    @Override
    public void initialize(String label, String key, Object value) 
    {
        statsKey = key;
        // The value must be a String or null, or the cast throws ClassCastException.
        statsValue = (String) value;
        statsLabel.setText(label);
        displayValue.setText(statsValue);
    }

    @Override
    public String getLabel() 
    {
        return statsLabel.getText().toString();
    }

    @Override
    public String getStatsKey() 
    {
        return statsKey;
    }

    @Override
    public void toggleEditMode(boolean editMode) 
    {
        if (editMode != true) throw new UnsupportedOperationException("Not yet implemented");

        // Only the first switch from the display child seeds the field, so later calls do not
        // overwrite text typed after that.
        if (viewSwitcher.getDisplayedChild() == 0)
        {
            editValue.setText(statsValue);
            viewSwitcher.showNext();
        }
    }

    @Override
    public boolean validate() 
    {
        return true;
    }

    @Override
    public Object getStats() 
    {
        if (viewSwitcher.getDisplayedChild() != 0) 
        {
            // An empty field yields an empty string rather than null, so the key is still included
            // when rows are collected.
            statsValue = editValue.getText().toString();
        }
        return statsValue;
    }

    public void setHint(String hint)
    {
        editValue.setHint(hint);
    }
}
