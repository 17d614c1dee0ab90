/*
 * Walks a form's view tree to check its inputs and to turn their values into one JSON object.
 * validate and collect share a shallow walk: a RowsGroup child of root is handled as a whole,
 * while any other ViewGroup child has only its direct children looked at. Group results are
 * appended to an array under the group's key, and input values are put under their own key.
 * collectSkeleton instead recurses through every level and records keys without values.
 */
package com.valrenex.gps.calendar.ui;

import android.view.View;
import android.view.ViewGroup;

import com.valrenex.tokknox.utils.TokKnoxLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatsCollector {
	
	private static final String TAG = "StatsCollector";
	
	/**
	 * Validate the UI
	 * @return false if any of the childs cannot be validated
	 */
	public static boolean validate(ViewGroup root) {
		// Returns false at the first failing view and true for an empty root. At this level only
		// RowsGroup and ViewGroup are told apart, so a StatsInput that is itself a ViewGroup, like
		// StepperView, placed directly under root has its children scanned instead of being
		// validated.
		int count = root.getChildCount();
		for (int i = 0; i < count; i++) {
			View v = root.getChildAt(i);
			
			// process rows group
			if (v instanceof RowsGroup) {
				if (!((RowsGroup) v).validate()) {
					return false;
				}
			}
			
			// recursively process view group
			else if (v instanceof ViewGroup) {
				ViewGroup vg = (ViewGroup) v;
				int childCount = vg.getChildCount();
				// Only one level down: a plain ViewGroup found here is skipped, not descended.
				for (int j = 0; j < childCount; j++) {
					v = vg.getChildAt(j);
					if (v instanceof StatsInput) {
						if (!((StatsInput) v).validate()) {
							return false;
						}
					} else if (v instanceof RowsGroup) {
						if (!((RowsGroup) v).validate()) {
							return false;
						}
					}
				}
			}
		}
		return true;
	}
	
	/**
	 * Go down the view tree, return stats JSON
	 */
	public static JSONObject collect(ViewGroup root) {
		JSONObject stats = new JSONObject();
		int count = root.getChildCount();
		for (int i = 0; i < count; i++) {
			View v = root.getChildAt(i);
			
			// process rows group
			if (v instanceof RowsGroup) {
				collectFrom(stats, (RowsGroup) v);
			}
			
			// recursively process view group
			else if (v instanceof ViewGroup) {
				ViewGroup vg = (ViewGroup) v;
				int childCount = vg.getChildCount();
				for (int j = 0; j < childCount; j++) {
					v = vg.getChildAt(j);
					// A StatsInput's value is put, not appended, so when two inputs share a key
					// the later child's value wins.
					if (v instanceof StatsInput) {
						collectFrom(stats, (StatsInput) v);
					} else if (v instanceof RowsGroup) {
						collectFrom(stats, (RowsGroup) v);
					}
				}
			}
		}
		return stats;
	}
	
	private static void collectFrom(JSONObject _stats, RowsGroup rowsGroup) {
		String key = rowsGroup.getStatsKey();
		Object thisStats = rowsGroup.collectStats();
		if (thisStats != null) {
			try {
				// Seeding an empty array makes even one group end up in an array, because
				// accumulate appends to an existing JSONArray; two groups keyed players give
				// players:[g1,g2]. A key holding a non-array value is replaced by the array.
				if (_stats.optJSONArray(key) == null) {
					_stats.put(key, new JSONArray());
				}
				_stats.accumulate(key, thisStats);
			} catch (JSONException e) {
				// Errors are logged and swallowed, so the result just lacks that entry.
				e.printStackTrace();
				TokKnoxLog.e(TAG, "Failed to collect statistics, key: %s, stats: %s", key, thisStats);
			}
		}
	}
	
	private static void collectFrom(JSONObject _stats, StatsInput statsInput) {
		String key = statsInput.getStatsKey();
		Object thisStats = statsInput.getStats();
		if (thisStats != null) {
			try {
				_stats.put(key, thisStats);
			} catch (JSONException e) {
				e.printStackTrace();
				TokKnoxLog.e(TAG, "Failed to collect statistics, key: %s, stats: %s", key, thisStats);
			}
		}
	}
	
	/**
	 * Go down the view tree, return stats JSON skeleton
	 */
	public static JSONObject collectSkeleton(ViewGroup root) {
		JSONObject stats = new JSONObject();
		collectSkeletonFrom(stats, root);
		return stats;
	}
	
	private static void collectSkeletonFrom(JSONObject stats, StatsInput statsInput) {
		String key = statsInput.getStatsKey();
		try {
			// getStats must return a JSONObject here for the cast; other inputs record only their
			// key with JSONObject.NULL.
			if (statsInput instanceof GenericStatsEntryView) {
				// Remove the value field from the skeleton object
				JSONObject attrs = (JSONObject) statsInput.getStats();
				if (attrs != null) {
					attrs.remove("value");
					stats.put(key, attrs);
				}
			} else {
				stats.put(key, JSONObject.NULL);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			TokKnoxLog.e(TAG, "Failed to collect statistics skeleton, key: %s", key);
		}
	}
	
	private static void collectSkeletonFrom(JSONObject stats, RowsGroup rowsGroup) {
		JSONObject thisSkeleton = new JSONObject();
		
		int childCount = rowsGroup.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View v = rowsGroup.getChildAt(i);
			
			if (v instanceof StatsInput) {
				collectSkeletonFrom(thisSkeleton, (StatsInput) v);
			} else if (v instanceof RowsGroup) {
				collectSkeletonFrom(thisSkeleton, (RowsGroup) v);
			} else if (v instanceof ViewGroup) {
				// Plain ViewGroups inside a group write their inputs into thisSkeleton.
				collectSkeletonFrom(thisSkeleton, (ViewGroup) v);
			}
		}
		
		String key = rowsGroup.getStatsKey();
		try {
			if (stats.optJSONArray(key) == null) {
				stats.put(key, new JSONArray());
			}
			
			// The key gets an array even when no group adds to it, but a group with no input keys
			// below it adds no element.
			if (thisSkeleton.length() > 0) {
				stats.accumulate(key, thisSkeleton);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			TokKnoxLog.e(TAG, "Failed to collect group statistics skeleton, key: %s", key);
		}
	}
	
	private static void collectSkeletonFrom(JSONObject stats, ViewGroup viewGroup) {
		int childCount = viewGroup.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View v = viewGroup.getChildAt(i);
			
			// StatsInput is tested before ViewGroup, so an input that is also a layout is recorded
			// and its children are not searched.
			if (v instanceof StatsInput) {
				collectSkeletonFrom(stats, (StatsInput) v);
			} else if (v instanceof RowsGroup) {
				collectSkeletonFrom(stats, (RowsGroup) v);
			} else if (v instanceof ViewGroup) {
				collectSkeletonFrom(stats, (ViewGroup) v);
			}
		}
	}
}
