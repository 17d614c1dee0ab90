/*
 * Edits a generic statistic made of a free-form title and value, kept as a JSON object with
 * "title" and "value" keys. It is a ViewSwitcher whose first child shows the values and whose
 * second holds edit fields. initialize loads the values. toggleEditMode or showNext moves to the
 * edit child after copying the current title and value into the fields. validate and getStats read
 * the edit fields only while that child is shown.
 */
package com.valrenex.gps.calendar.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.valrenex.gps.library.R;
import com.valrenex.tokknox.ui.NonEmptyEditText;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class GenericStatsEntryView extends ViewSwitcher implements StatsInput {

    private String statsKey;
    private JSONObject stats;
    /**
     * Current title and value, null when absent. Set by initialize and replaced by getStats in
     * edit mode.
     */
    private String title;
    private String value;

    private TextView displayTitle;
    private TextView displayValue;
    private NonEmptyEditText editTitle;
    private EditText editValue;

    public GenericStatsEntryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initUI();
    }

    public GenericStatsEntryView(Context context) {
        super(context);
        initUI();
    }

    private void initUI() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_generic_stats_entry, this);

        displayTitle = (TextView)findViewById(R.id.displayTitle);
        displayValue = (TextView)findViewById(R.id.displayValue);
        editTitle = (NonEmptyEditText)findViewById(R.id.editTitle);
        editValue = (EditText)findViewById(R.id.editValue);

        setInAnimation(getContext(), android.R.anim.fade_in);
        setOutAnimation(getContext(), android.R.anim.fade_out);
    }

    @Override
    public void showNext() {
        editTitle.setText(title);
        editValue.setText(value);
        super.showNext();
    }

    @Override
    public void initialize(String label, String statsKey, Object statsValue) {
        if (statsKey == null) {
            throw new IllegalArgumentException("Must supply the key of the statistics");
        }

        this.statsKey = statsKey;
        stats = (JSONObject)statsValue;
        if (stats != null) {
            title = stats.optString("title", null);
            value = stats.optString("value", null);
        }

        // Placeholder strings are shown while the title or value is null.
        displayTitle.setText(title != null ? title : getContext().getResources().getString(R.string.generic_stats_entry_title));
        displayValue.setText(value != null ? value : getContext().getResources().getString(R.string.generic_stats_entry_value));
    }

    @Override
    public String getLabel() {
        return title;
    }

    @Override
    public String getStatsKey() {
        return statsKey;
    }

    @Override
    public void toggleEditMode(boolean on) {
        if (!on) {
            throw new UnsupportedOperationException("Not yet implemented");
        }
        // Switches only from the display child, so repeated calls stay in edit mode instead of
        // flipping back.
        if (getDisplayedChild() == 0) {
            showNext();
        }
    }

    @Override
    public boolean validate() {
        boolean valid = true;
        // In display mode nothing has been edited, so nothing can be invalid.
        if (getDisplayedChild() == 0) {
            return true;
        }
        else {
            boolean noTitle = StringUtils.isWhitespace(editTitle.getText());
            boolean noValue = StringUtils.isWhitespace(editValue.getText());
            // A value without a title fails. A title alone, or both left empty, passes. Empty or
            // whitespace-only text counts as missing.
            if (!noValue && noTitle) {
                // Value must have a title
                valid = false;
            }
        }

        if (!valid) {
            editTitle.toggleErrorState(true, null);
        }

        return valid;
    }

    @Override
    public Object getStats() {
        // In display mode the object given to initialize is returned unchanged, null included.
        if (getDisplayedChild() == 0) {
            return this.stats;
        }

        JSONObject stats = null;

        String enteredTitle = editTitle.getText().toString();
        if (StringUtils.isWhitespace(enteredTitle)) {
            title = null;
        }
        else {
            title = enteredTitle;
        }

        String enteredValue = editValue.getText().toString();
        if (StringUtils.isWhitespace(enteredValue)) {
            value = null;
        }
        else {
            value = enteredValue;
        }

        // If both fields are blank, null is returned and the stored object is left as it was.
        if (title != null || value != null) {
            if (this.stats == null) {
                this.stats = new JSONObject();
            }

            try {
                // JSONObject.put with a null title removes the key. A title "Fouls" with a blank
                // value turns {"title":"A","value":"2"} into {"title":"Fouls"}.
                this.stats.put("title", title);
                if (value == null) {
                    this.stats.remove("value");
                }
                else {
                    this.stats.put("value", value);
                }
                // The stored object is changed in place and returned, so the caller holds the same
                // instance this view keeps editing.
                stats = this.stats;
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return stats;
    }
}
