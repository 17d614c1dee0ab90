/*
 * Turns one row definition into views appended to a parent, choosing the widget by the row's type
 * and, for single-line text, by its input kind, and filling it from saved stats under the row's
 * key. Button rows with an add row or add section action recurse through build to lay out one
 * RowsGroup per saved array entry plus empty ones up to the template's preexpansion count, then
 * add a button that appends another group and calls the caller's listener. Unknown types, inputs
 * and actions, and incomplete templates, are logged and add no views for that row.
 */
package com.valrenex.gps.calendar.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrenex.gps.calendar.model.stats.NewRowTemplate;
import com.valrenex.gps.calendar.model.stats.NewSectionTemplate;
import com.valrenex.gps.calendar.model.stats.Row;
import com.valrenex.gps.library.R;
import com.valrenex.tokknox.utils.TokKnoxLog;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatsUIBuilder {
	
	private static final String TAG = "StatsUIBuilder";
	
	/**
	 * Construct the row UI and append to the parent view group
	 * @param stats The existed stats
	 */
	public static void build(final ViewGroup parent, Row row, final JSONObject stats, View.OnClickListener newRowsBtnClickListener) {
		// type and action are matched ignoring case, but row.input must match exactly, so Stepper
		// would not be recognised.
		Context context = parent.getContext();
		LayoutInflater inflater = LayoutInflater.from(context);
		String type = row.type;
		
		if (StringUtils.equalsIgnoreCase(type, "title")) {
			TextView titleView = (TextView) inflater.inflate(R.layout.template_title, parent, false);
			titleView.setText(row.title);
			parent.addView(titleView);
		}
		
		else if (StringUtils.equalsIgnoreCase(type, "single line text")) {
			if ("stepper".equals(row.input)) {
				// row.subtitle goes to the boolean constructor, so it turns on the indented look.
				StepperView stepperView = new StepperView(context, row.subtitle);
				// optString gives the saved value as text, or null when stats is null or the key
				// is absent, so the widget starts without a saved value.
				stepperView.initialize(row.title, row.key, (stats != null)? stats.optString(row.key, null) : null);
				parent.addView(stepperView);
				
			} else if ("keypad".equals(row.input)) {
				NumericInputView statsEntryView = new NumericInputView(context, row.subtitle);
				statsEntryView.initialize(row.title, row.key, (stats != null)? stats.optString(row.key, null) : null);
				parent.addView(statsEntryView);
				
			} else if ("keyboard".equals(row.input)) {
				SingleLineText slt = new SingleLineText(context);
				slt.initialize(row.title, row.key, (stats != null)? stats.optString(row.key, null) : null);
				slt.setHint(row.placeholder);
				parent.addView(slt);
				
			} else if ("options".equals(row.input)) {
				OptionsView optionsView = new OptionsView(context, row.options);
				optionsView.initialize(row.title, row.key, (stats != null)? stats.optString(row.key, null) : null);
				parent.addView(optionsView);
				
			} else {
				TokKnoxLog.w(TAG, "Unsupported input type: %s", row.input);
			}
		}
		
		else if (StringUtils.equalsIgnoreCase(type, "multiline text")) {
			MultiLineText multiLineText = new MultiLineText(context);
			multiLineText.initialize(row.title, row.key, (stats != null)? stats.optString(row.key, null) : null);
			parent.addView(multiLineText);
		}
		
		else if (StringUtils.equalsIgnoreCase(type, "single line title and text")) {
			
			JSONObject thisStats = null;
			if (stats != null) {
				// This row type saves a whole object under its key, and that object's title field
				// is reused as the label.
				thisStats = stats.optJSONObject(row.key);
			}
			GenericStatsEntryView statsEntryView = new GenericStatsEntryView(context);
			if (thisStats != null) {
				statsEntryView.initialize(thisStats.optString("title"), row.key, thisStats);	// Label has been saved previously
			} else {
				statsEntryView.initialize(null, row.key, null);	// Use the default label
			}
			parent.addView(statsEntryView);
		}
		
		// Create add more rows button
		else if (StringUtils.equalsIgnoreCase(type, "button")) {
			
			// Add new rows
			if (StringUtils.equalsIgnoreCase(row.action, "add row")) {
				
				final NewRowTemplate rowTpl = row.row_template;
				// Both template checks return before any view for this button is added.
				if (rowTpl == null) {
					TokKnoxLog.e(TAG, "Missing row template in add row button");
					return;
				}
				
				if (rowTpl.rows == null || rowTpl.rows.size() == 0) {
					TokKnoxLog.e(TAG, "Missing rows definition in row template of add row button");
					return;
				}
				
				// Saved groups are read as an array under row_template_key, the same key given to
				// each RowsGroup built below.
				JSONArray _arrStats = (stats != null)? stats.optJSONArray(rowTpl.row_template_key) : null;
				
				// The group count is the larger of the saved count and preexpansion: with 2 saved
				// and preexpansion 3, two filled groups and one empty are built; with 4 saved,
				// four filled and none empty.
				int buildCount = rowTpl.preexpansion;
				int _arrStatsLen = (_arrStats != null)? _arrStats.length() : 0;
				
				// Create expanded rows if any
				for (int i = 0; i < _arrStatsLen; i++) {
					int count = rowTpl.rows.size();
					
					JSONObject _stats = null;
					try {
						// An entry that is not an object leaves _stats null, so that group is
						// built empty.
						_stats = (_arrStats != null)? _arrStats.getJSONObject(i) : null;
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					RowsGroup group = new RowsGroup(context, rowTpl.row_template_key);
					for (int j = 0; j < count; j++) {
						// Nested build calls get the same listener, so buttons inside a group
						// report to the same caller.
						build(group, rowTpl.rows.get(j), _stats, newRowsBtnClickListener);
					}
					parent.addView(group);
				}
				
				// Create the remaining empty rows
				for (int i = _arrStatsLen; i < buildCount; i++) {
					int count = rowTpl.rows.size();
					
					RowsGroup group = new RowsGroup(context, rowTpl.row_template_key);
					for (int j = 0; j < count; j++) {
						build(group, rowTpl.rows.get(j), null, newRowsBtnClickListener);
					}
					parent.addView(group);
				}
				
				// Add the create more rows button
				final Button addButton = (Button) inflater.inflate(R.layout.button_add_template_rows, parent, false);
				addButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						
						// Remove button layout from parent
						parent.removeView(addButton);
						
						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT,
								LinearLayout.LayoutParams.WRAP_CONTENT);
						
						// Add a new row to parent
						RowsGroup group = new RowsGroup(parent.getContext(), rowTpl.row_template_key);
						int count = rowTpl.rows.size();
						for (int i = 0; i < count; i++) {
							build(group, rowTpl.rows.get(i), null, newRowsBtnClickListener);
						}
						parent.addView(group);
						
						// Re-add button
						parent.addView(addButton, lp);

						// The listener runs only after the new group is in place, so it sees the
						// grown form.
						if (newRowsBtnClickListener != null) {
							newRowsBtnClickListener.onClick(v);	// Trigger on click btn event
						}
					}
				});
				parent.addView(addButton);
			}
			
			// Add new section
			else if (StringUtils.equalsIgnoreCase(row.action, "add section")) {
				
				final NewSectionTemplate secTpl = row.section_template;
				if (secTpl == null) {
					TokKnoxLog.e(TAG, "Missing section template in add section button");
					return;
				}
				
				if (secTpl.rows == null || secTpl.rows.size() == 0) {
					TokKnoxLog.e(TAG, "Missing section definition in section template of add section button");
					return;
				}
				
				JSONArray _arrStats = (stats != null)? stats.optJSONArray(secTpl.section_template_key) : null;
				
				int buildCount = secTpl.preexpansion;
				// Same count rule as add row; each saved section becomes a card-backed group in
				// the root rather than in parent.
				int _arrStatsLen = (_arrStats != null)? _arrStats.length() : 0;
				
				// Create expanded rows if any
				for (int i = 0; i < _arrStatsLen; i++) {
					JSONObject _stats = null;
					try {
						_stats = (_arrStats != null)? _arrStats.getJSONObject(i) : null;
					} catch (JSONException e) {
						e.printStackTrace();
					}

					RowsGroup group = new RowsGroup(context, secTpl.section_template_key);
					// Sections are added to parent's parent, the root, so each appears as its own
					// card instead of nesting inside the current section. This requires parent to
					// already be attached, and the group is attached before its rows are built, as
					// a nested add section button finds the root through it.
					group.setBackgroundResource(R.drawable.card_background_normal);
					((ViewGroup) parent.getParent()).addView(group);	// Add to root

					int countRows = secTpl.rows.size();
					for (int j = 0; j < countRows; j++) {
						build(group, secTpl.rows.get(j), _stats, newRowsBtnClickListener);
					}
				}
				
				// Create the remaining empty sections
				for (int i = _arrStatsLen; i < buildCount; i++) {
					RowsGroup group = new RowsGroup(context, secTpl.section_template_key);
					group.setBackgroundResource(R.drawable.card_background_normal);
					((ViewGroup) parent.getParent()).addView(group);	// Add to root

					int countRows = secTpl.rows.size();
					for (int j = 0; j < countRows; j++) {
						build(group, secTpl.rows.get(j), null, newRowsBtnClickListener);
					}
				}
				
				// Add the create more rows button
				final Button addButton = (Button) inflater.inflate(R.layout.button_add_template_rows, parent, false);
				addButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Remove button layout from parent
						ViewGroup myParent = (ViewGroup) v.getParent();
						myParent.removeView(v);

						// Add a new group to parent
						RowsGroup group = new RowsGroup(v.getContext(), secTpl.section_template_key);
						group.setBackgroundResource(R.drawable.card_background_normal);
						myParent.addView(group);

						int count = secTpl.rows.size();
						for (int i = 0; i < count; i++) {
							build(group, secTpl.rows.get(i), null, newRowsBtnClickListener);
						}

						// Re-add button
						myParent.addView(v);

						if (newRowsBtnClickListener != null) {
							newRowsBtnClickListener.onClick(v);	// Trigger on click btn event
						}
					}
				});
				((ViewGroup) parent.getParent()).addView(addButton);	// Add to root
			}
			
			else {
				TokKnoxLog.w(TAG, "Unsupported action type: %s", row.action);
			}
		}
		
		else {
			TokKnoxLog.w(TAG, "Unsupported row type: %s", type);
		}
		
	}
}
