/*
 * Stand-in for MPAndroidChart's Easing (not served by any registry): the option the code names.
 */
package com.github.mikephil.charting.animation;

public class Easing {
    /**
     * Only one option, where MPAndroidChart's EasingOption lists many.
     */
    public enum EasingOption {
        EaseInOutQuad
    }
}
