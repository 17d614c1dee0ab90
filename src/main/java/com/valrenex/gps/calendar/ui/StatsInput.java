/*
 * Contract for form input views: label, stats key, current value, validation and edit mode.
 */
package com.valrenex.gps.calendar.ui;

public interface StatsInput {
	public boolean validate();

	public void initialize(String label, String statsKey, Object val);
	
	public String getLabel();
	
	public String getStatsKey();
	
	public Object getStats();
	
	public void toggleEditMode(boolean on);
}
