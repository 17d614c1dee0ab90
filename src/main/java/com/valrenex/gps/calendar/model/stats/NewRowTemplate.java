package com.valrenex.gps.calendar.model.stats;

import java.util.List;

public class NewRowTemplate {
	/** Name and index of the template used to create this row. */
	public String row_template_key;

	/** Number of expansions **/
	public int preexpansion;

	public List<Row> rows;
}
