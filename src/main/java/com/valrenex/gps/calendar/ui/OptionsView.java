/*
 * Shows a labelled value chosen from a fixed list of strings, displayed as text and edited through
 * a Spinner inside a ViewSwitcher. Only the constructor that takes a list builds an ArrayAdapter,
 * and it does so before initUI so that initUI can attach it to the Spinner. The other constructors
 * leave the Spinner without an adapter. toggleEditMode preselects the option equal to the stored
 * value, and getStats returns the Spinner's selected item once the edit child is showing.
 */
package com.valrenex.gps.calendar.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.valrenex.gps.library.R;

import java.util.ArrayList;
import java.util.List;

/**
 * User interface component to display stats line with a label and string options value.
 */
public class OptionsView extends LinearLayout implements StatsInput
{
    private String statsKey;
    private String statsValue;
    private TextView labelText;
    private ViewSwitcher viewSwitcher;
    private TextView displayValue;
    private Spinner editValue;
    /**
     * Null unless the view was built with a values list; toggleEditMode and validate both treat
     * null as having no options.
     */
    private ArrayAdapter<String> editValueAdapter;

    public OptionsView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initUI();
    }

    public OptionsView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initUI();
    }

    public OptionsView(Context context)
    {
        super(context);
        initUI();
    }

    public OptionsView(Context context, List<String> values)
    {
        super(context);

        if (values == null)
        {
            // A null list becomes an empty one, so the adapter still exists but holds zero options
            // and validate returns false.
            values = new ArrayList<>(0);
        }
        editValueAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, values);
        editValueAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        initUI();
    }

    private void initUI()
    {
        // Called from every constructor; with a non-null root, this inflate overload attaches the
        // layout to this view.
        LayoutInflater.from(getContext()).inflate(R.layout.view_options, this);
        labelText = (TextView) findViewById(R.id.statsLabel);
        viewSwitcher = (ViewSwitcher)findViewById(R.id.viewSwitcher);
        displayValue = (TextView)findViewById(R.id.displayValue);
        editValue = (Spinner)findViewById(R.id.editValue);

        if (editValueAdapter != null)
        {
            editValue.setAdapter(editValueAdapter);
        }
    }

    @Override
    public void initialize(String label, String key, Object value)
    {
        statsKey = key;
        statsValue = (String) value;
        labelText.setText(label);
        displayValue.setText(statsValue);
    }

    @Override
    public String getLabel()
    {
        return labelText.getText().toString();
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

        if (viewSwitcher.getDisplayedChild() == 0)
        {
            if (statsValue == null)
                editValue.setSelection(0);
            else
            {
                // A view built without a values list has no adapter and is treated as having
                // no options.
                int numOptions = editValueAdapter == null ? 0 : editValueAdapter.getCount();
                // Falls back to index 0 when no option matches; for options A, B, C and a stored
                // value of B, the loop stops at i = 1.
                int selection = 0;
                for (int i = 0; i < numOptions; i++)
                {
                    if (statsValue.equals(editValueAdapter.getItem(i)))
                    {
                        selection = i;
                        break;
                    }
                }
                editValue.setSelection(selection);
            }
            viewSwitcher.showNext();
        }
    }

    @Override
    public boolean validate()
    {
        // Passes only when at least one option exists, so a view built without a values list
        // always fails validation.
        return editValueAdapter != null && editValueAdapter.getCount() != 0;
    }

    @Override
    public Object getStats()
    {
        if (viewSwitcher.getDisplayedChild() != 0)
        {
            statsValue = (String) editValue.getSelectedItem();
        }
        return statsValue;
    }
}
