/*
 * Tracks which of a fixed number of positions are selected while selection mode is on, and keeps a
 * running count so callers need not scan the flags.
 */
package com.valrenex.firsttouch.messaging.chat;

import android.support.annotation.NonNull;

import java.util.Arrays;

public class SelectionTracker {
    private final int size;
    private boolean[] selections;
    private int selectedCount;
    private boolean selecting;

    public SelectionTracker(int size) {
        this.size = size;
    }

    public int getSize() {
        return size;
    }

    public boolean isSelecting() {
        return selecting;
    }

    /**
     * The flag array is created on the first entry into selecting mode and reused after that;
     * leaving the mode clears every flag and the count, so selection starts empty next time.
     */
    public void setSelecting(boolean selecting) {
        this.selecting = selecting;

        if (this.selecting) {
            if (selections == null) {
                selections = new boolean[size];
            }
        } else {
            if (selections != null) {
                Arrays.fill(selections, false);
            }
            selectedCount = 0;
        }
    }

    public int getSelectedCount() {
        return selectedCount;
    }

    public boolean isSelected(int position) {
        // Reads false outside selecting mode, which also keeps it from touching the array before
        // it exists.
        return selecting && selections[position];
    }

    /**
     * Returns true only when the position became selected; outside selecting mode nothing changes
     * and it returns false, and positions outside 0 to size-1 throw.
     */
    public boolean toggleSelection(int position) {
        boolean toggledOn = false;

        if (selecting) {
            selections[position] = !selections[position];

            if (selections[position]) {
                selectedCount++;
                toggledOn = true;
            } else {
                selectedCount--;
            }
        }

        return toggledOn;
    }

    @NonNull
    public int[] getSelectedIndices() {
        int[] result;

        // A zero count returns an empty array without reading selections, which may still be null.
        // Otherwise indices come back in ascending order: with size 5 and positions 3 then 1
        // toggled on, the result is [1, 3].
        if (selectedCount == 0) {
            result = new int[0];
        } else {
            result = new int[selectedCount];
            int j = 0;
            for (int i = 0; i < size; ++i) {
                if (selections[i]) {
                    result[j++] = i;
                }
            }
        }

        return result;
    }
}
