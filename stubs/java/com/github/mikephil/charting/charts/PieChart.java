/*
 * Stand-in for MPAndroidChart's PieChart (not served by any registry). A plain view that keeps the
 * settings and data it is given; the chart renderer is not rebuilt, so it draws nothing.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;

public class PieChart extends View {
    private final Legend legend = new Legend();
    private PieData data;
    private CharSequence centerText;
    private String description;

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * This setter and the others down to animateY ignore their arguments, whereas MPAndroidChart's
     * PieChart applies them to how it draws and animates.
     */
    public void setUsePercentValues(boolean enabled) {
    }

    public void setDrawHoleEnabled(boolean enabled) {
    }

    public void setHoleColor(int color) {
    }

    public void setHoleRadius(float percent) {
    }

    public void setTransparentCircleColor(int color) {
    }

    public void setTransparentCircleAlpha(int alpha) {
    }

    public void setTransparentCircleRadius(float percent) {
    }

    public void setDrawCenterText(boolean enabled) {
    }

    public void setCenterTextSize(float size) {
    }

    public void setCenterTextColor(int color) {
    }

    public void setRotationEnabled(boolean enabled) {
    }

    public void animateY(int durationMillis, Easing.EasingOption option) {
    }

    public void setCenterText(CharSequence text) {
        centerText = text;
    }

    public void setDescription(String text) {
        description = text;
    }

    public void setData(PieData data) {
        this.data = data;
    }

    public Legend getLegend() {
        return legend;
    }
}
