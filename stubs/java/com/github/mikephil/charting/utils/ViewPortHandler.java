/*
 * Stand-in for MPAndroidChart's ViewPortHandler (not served by any registry): named by the
 * ValueFormatter call only.
 */
package com.github.mikephil.charting.utils;

/**
 * Empty here; MPAndroidChart's class tracks the chart's drawing area.
 */
public class ViewPortHandler {
}
