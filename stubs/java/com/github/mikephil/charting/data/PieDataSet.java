/*
 * Stand-in for MPAndroidChart's PieDataSet (not served by any registry): entries and their colours.
 */
package com.github.mikephil.charting.data;

import java.util.List;

public class PieDataSet {
    private final List<Entry> entries;
    private final String label;
    private int[] colors;
    private float sliceSpace;

    public PieDataSet(List<Entry> entries, String label) {
        this.entries = entries;
        this.label = label;
    }

    /**
     * Kept as given; MPAndroidChart clamps it to 0–20 dp.
     */
    public void setSliceSpace(float space) {
        sliceSpace = space;
    }

    public void setColors(int[] colors) {
        this.colors = colors;
    }
}
