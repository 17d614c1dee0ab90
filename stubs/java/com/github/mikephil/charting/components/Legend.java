/*
 * Stand-in for MPAndroidChart's Legend (not served by any registry): only the enabled flag.
 */
package com.github.mikephil.charting.components;

public class Legend {
    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
