package com.valrenex.gps.calendar.model.stats;

import java.util.List;

public class NewSectionTemplate {
	/** Name and index of the template used to create this section. */
	public String section_template_key;

	/** Number of expansions **/
	public int preexpansion;

	public List<Row> rows;
}
