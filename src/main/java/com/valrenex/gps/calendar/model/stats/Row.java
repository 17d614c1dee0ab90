/*
 * Plain data holder for one row of a statistics template. The string constants list the known
 * values for the type, input and action fields.
 */
package com.valrenex.gps.calendar.model.stats;

import java.util.List;

public class Row {
	public static final String TYPE_TITLE = "title";
	public static final String TYPE_BUTTON = "button";
	public static final String TYPE_SINGLE_LINE_TITLE_AND_TEXT = "single line title and text";
	public static final String TYPE_SINGLE_LINE_TEXT = "single line text";
	public static final String TYPE_MULTI_LINE_TEXT = "multiline text";

	public static final String INPUT_KEYBOARD = "keyboard";
	public static final String INPUT_KEYPAD = "keypad";
	public static final String INPUT_STEPPER = "stepper";
	public static final String INPUT_OPTIONS = "options";
	public static final String INPUT_FORMULA = "formula";

	public static final String ACTION_ADD_ROW = "add row";
	public static final String ACTION_ADD_SECTION = "add section";

	public String title;
	public String key;
	public String type; /** One of the TYPES **/
	public String input;
	public String number_format;
	public List<String> options;
	public String placeholder;
	public String formula;
	public String action;
	public String ui_hint;
	public boolean subtitle;

	/**
	 * These two fields nest a NewRowTemplate or a NewSectionTemplate, and each of those has its
	 * own rows list, so one row can carry further rows.
	 */
	public NewRowTemplate row_template;
	public NewSectionTemplate section_template;
}
