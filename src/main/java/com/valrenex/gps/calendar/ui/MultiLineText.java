/*
 * Shows a labelled string value as read-only text and, on request, swaps in an editable field,
 * then reports the edited text under its key. A caller first calls initialize to set the label,
 * key and value. It may then call toggleEditMode to move the ViewSwitcher from its display child
 * to its edit child. Later calls to getStats return the field's text only once the edit child is
 * showing, and validation always passes.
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

/**
 * User interface component to display stats line with a label and multiline string value.
 */
public class MultiLineText extends RelativeLayout implements StatsInput
{
    private String statsKey;
    private String statsValue;
    private TextView statsLabel;
    private ViewSwitcher viewSwitcher;
    private TextView displayValue;
    private EditText editValue;

    public MultiLineText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initUI(context);
    }

    public MultiLineText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initUI(context);
    }

    public MultiLineText(Context context) {
        super(context);
        initUI(context);
    }

    private void initUI(Context context)
    {
        // Inflating with attachToRoot true makes the layout's views children of this view, so the
        // findViewById lookups below can find them.
        LayoutInflater.from(context).inflate(R.layout.view_multi_line, this, true);
        statsLabel = (TextView) findViewById(R.id.statsLabel);
        viewSwitcher = (ViewSwitcher) findViewById(R.id.viewSwitcher);
        displayValue = (TextView) findViewById(R.id.displayValue);
        editValue = (EditText) findViewById(R.id.editValue);
    }

    @Override
    public void initialize(String label, String key, Object value)
    {
        statsKey = key;
        // The cast requires value to be a String or null; any other type throws
        // ClassCastException.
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

        // Child 0 is the read-only text, and the field is seeded and shown only from that state,
        // so repeated calls do not reset text the user has already typed.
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
            statsValue = editValue.getText().toString();
        }
        return statsValue;
    }
}
