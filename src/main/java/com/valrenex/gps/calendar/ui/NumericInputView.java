/*
 * Shows a labelled count made of digits only, displays 0 when no usable value is held, and lets
 * the user edit it in a field swapped in through a ViewSwitcher. initialize stores the value and
 * discards anything that is not all digits. toggleEditMode copies the stored value into the field
 * and shows it, after which validate and getStats read the field. A missing value is kept as null
 * rather than "0", so getStats can return null and a container can leave the key out.
 */
package com.valrenex.gps.calendar.ui;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.valrenex.gps.library.R;
import com.valrenex.tokknox.ui.NonEmptyEditText;

import org.apache.commons.lang3.StringUtils;

/**
 * User interface component to display stats line with a label and numeric string value.
 * Defaults value to '0' if value is not provided.
 */
public class NumericInputView extends RelativeLayout implements StatsInput
{
    /**
     * Shown in place of a missing value and used as the field's hint, so an empty field reads as
     * 0.
     */
    private static final String NO_STATS_TEXT = "0";

    private String statsKey;
    private String statsValue;
    private TextView statsLabel;
    private ViewSwitcher viewSwitcher;
    private TextView displayValue;
    private NonEmptyEditText editValue;

    public NumericInputView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initUI(context, false);
    }

    public NumericInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initUI(context, false);
    }

    public NumericInputView(Context context) {
        super(context);
        initUI(context, false);
    }

    public NumericInputView(Context context, boolean indentStyle) {
        super(context);
        initUI(context, indentStyle);
    }

    private void initUI(Context context, boolean indentStyle)
    {
        LayoutInflater.from(context).inflate(R.layout.view_numbers_input, this, true);
        statsLabel = (TextView) findViewById(R.id.statsLabel);
        viewSwitcher = (ViewSwitcher) findViewById(R.id.viewSwitcher);
        displayValue = (TextView) findViewById(R.id.displayValue);
        editValue = (NonEmptyEditText) findViewById(R.id.editValue);

        editValue.setHint(NO_STATS_TEXT);
        // The indented style adds left padding equal to the activity horizontal margin and greys
        // the label.
        if (indentStyle)
        {
            setPadding(getContext().getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin), 0, 0, 0);
            statsLabel.setTextColor(getResources().getColor(R.color.gray));
        }
    }

    @Override
    public void initialize(String label, String key, Object value)
    {
        statsKey = key;
        statsValue = (String) value;

        // Default to 0 if empty text or invalid value
        if (!StringUtils.isNumeric(statsValue))
        {
            statsValue = null;
        }

        statsLabel.setText(label);
        displayValue.setText(statsValue != null ? statsValue : NO_STATS_TEXT);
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

        if (viewSwitcher.getDisplayedChild() == 0)
        {
            editValue.setText(statsValue);
            viewSwitcher.showNext();
        }
    }

    @Override
    public boolean validate()
    {
        boolean valid = true;

        if (viewSwitcher.getDisplayedChild() != 0)
        {
            // Only need to validate when edit field has a value and it is not a numeric
            // (nothing = 0)
            Editable val = editValue.getText();
            // An empty field counts as valid because getStats turns it into null, which stands for
            // zero; "7" passes and "7a" fails.
            if (val.length() != 0)
            {
                valid = StringUtils.isNumeric(val);
            }
        }

        return valid;
    }

    @Override
    public Object getStats()
    {
        if (viewSwitcher.getDisplayedChild() != 0)
        {
            String tempText = editValue.getText().toString();
            // Anything other than digits, including an empty field, is stored as null here, so
            // after editing statsValue only ever holds digits or null.
            if (StringUtils.isNumeric(tempText))
            {
                statsValue = tempText;
            } else
            {
                statsValue = null;
            }
        }
        return statsValue;
    }
}
