/*
 * A whole statistics template, stored as an ordered list of sections.
 */
package com.valrenex.gps.calendar.model.stats;

import java.util.ArrayList;

public class Template extends ArrayList<Section> {
	private static final long serialVersionUID = 1L;
}
