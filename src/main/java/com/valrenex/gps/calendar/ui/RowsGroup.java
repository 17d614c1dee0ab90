/*
 * Stacks input rows vertically and applies edit, validate and collect operations to each direct
 * child that implements StatsInput, skipping any other child views. collectStats gathers every
 * non-null value into one JSON object keyed by each row's stats key, and returns null when nothing
 * was collected. The group's own key is held for callers and is null when the single-argument
 * constructor is used.
 */
package com.valrenex.gps.calendar.ui;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple container to group multiple lines.
 */
public class RowsGroup extends LinearLayout
{
    private String statsKey;

    public RowsGroup(Context context)
    {
        super(context);
        setOrientation(VERTICAL);
    }

    public RowsGroup(Context context, String key) {
        super(context);
        statsKey = key;
        setOrientation(VERTICAL);
    }

    public String getStatsKey()
    {
        return statsKey;
    }

    public void toggleEditMode(boolean editMode)
    {
        if (editMode != true) throw new UnsupportedOperationException("Not yet implemented");

        int lineCount = getChildCount();
        for(int i = 0; i < lineCount; i++)
        {
            View lineItem = getChildAt(i);
            if (lineItem instanceof StatsInput)
            {
                ((StatsInput)lineItem).toggleEditMode(editMode);
            }
        }
    }

    public boolean validate()
    {
        int lineCount = getChildCount();
        for(int i = 0; i < lineCount; i++)
        {
            View lineItem = getChildAt(i);
            if (lineItem instanceof StatsInput)
            {
                StatsInput statsInput = (StatsInput)lineItem;
                if (!statsInput.validate())
                {
                    // Stops at the first row that fails, so later rows are not checked.
                    return false;
                }
            }
        }
        return true;
    }

    public Object collectStats()
    {
        JSONObject object = new JSONObject();

        int lineCount = getChildCount();
        for(int i = 0; i < lineCount; i++)
        {
            View lineItem = getChildAt(i);
            if (lineItem instanceof StatsInput)
            {
                StatsInput statsInput = (StatsInput)lineItem;
                Object stats = statsInput.getStats();
                // Rows that return null, such as a numeric row with an empty field, are left out
                // of the object rather than stored as JSON null.
                if (stats != null)
                {
                    try {
                        // A later row with the same key replaces an earlier row's value.
                        object.put(statsInput.getStatsKey(), stats);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return object.length() > 0 ? object : null;
    }
}
