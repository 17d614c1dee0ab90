/*
 * A header string followed by the rows that make up one template section.
 */
package com.valrenex.gps.calendar.model.stats;

import java.util.List;

public class Section {
	public String header;

	public List<Row> rows;
}
