/*
 * Holds the colours, drawables and number formatter that poll rows share, loading them once from
 * resources so every poll holder can reuse them. Holders call setUpChartView to style a pie chart,
 * setUpOptionView to tint an option row by its index, and createChartData to turn per-option vote
 * counts into chart data. Slice colours follow the same index order as the option tints, so option
 * i and slice i share a colour.
 */
package com.valrenex.firsttouch.messaging.chat.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.view.View;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.valrenex.firsttouch.messaging.R;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class PollViewAssistant {

    private int primaryColor;
    private int sentPollCenterColor;
    private int receivedPollCenterColor;
    private int[] optionColors;
    private Drawable[] optionDrawables;
    private NumberFormat chartValueFormat;
    private ValueFormatter chartValueFormatter;

    public PollViewAssistant(@NonNull Context context) {
        Resources res = context.getResources();
        Resources.Theme theme = context.getTheme();
        // The theme-aware getColor overload exists from API 23; older versions fall back to the
        // one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            primaryColor = res.getColor(R.color.color_primary, theme);
            sentPollCenterColor = res.getColor(R.color.sent_poll_chart_center_circle_color, theme);
            receivedPollCenterColor = res.getColor(R.color.received_poll_chart_center_circle_color, theme);
        }
        else {
            primaryColor = res.getColor(R.color.color_primary);
            sentPollCenterColor = res.getColor(R.color.sent_poll_chart_center_circle_color);
            receivedPollCenterColor = res.getColor(R.color.received_poll_chart_center_circle_color);
        }

        // The resource array must hold at least six colours: the drawables below read indexes 0 to
        // 5, and a shorter array throws ArrayIndexOutOfBoundsException here.
        optionColors = res.getIntArray(R.array.poll_option_colors);

        optionDrawables = new Drawable[] {
                new ColorDrawable(optionColors[0]),
                new ColorDrawable(optionColors[1]),
                new ColorDrawable(optionColors[2]),
                new ColorDrawable(optionColors[3]),
                new ColorDrawable(optionColors[4]),
                new ColorDrawable(optionColors[5])
        };
    }

    public void setUpChartView(@NonNull PieChart chart, boolean isReceivedPoll) {
        chart.setUsePercentValues(false);
        chart.setDrawHoleEnabled(true);
        chart.setHoleColor(isReceivedPoll ? receivedPollCenterColor : sentPollCenterColor);
        // A hole radius of 65 and a transparent circle radius of 70, both percentages of the chart
        // radius, leave a thin translucent white ring between the hole and the slices.
        chart.setHoleRadius(65f);
        chart.setTransparentCircleColor(Color.WHITE);
        chart.setTransparentCircleAlpha(110);
        chart.setTransparentCircleRadius(70f);
        chart.setDrawCenterText(true);
        chart.setCenterTextSize(36f);
        chart.setCenterTextColor(primaryColor);
        chart.setRotationEnabled(false);
        // The slices animate in over 1400 ms each time this method is called.
        chart.animateY(1400, Easing.EasingOption.EaseInOutQuad);
    }

    public void setUpOptionView(@NonNull View option, int optionIndex) {
        Drawable background = option.getBackground();
        // Only gradient backgrounds are tinted; a missing or different background leaves the view
        // unchanged. optionIndex must be a valid index into optionColors.
        if (null == background || !(background instanceof GradientDrawable)) {
            return;
        }
        // mutate gives this view its own drawable state, so setting the colour does not also tint
        // other views that share the same background resource.
        GradientDrawable backgroundDrawable = (GradientDrawable) background;
        ((GradientDrawable)backgroundDrawable.mutate()).setColor(optionColors[optionIndex]);
    }

    @NonNull
    public PieData createChartData(@NonNull int[] optionVotes) {
        List<String> xVals = new ArrayList<>();
        List<Entry> yVals = new ArrayList<>();
        int index = 0;
        // Each vote count becomes one entry whose x index is its option index, with an empty
        // label, so counts {3, 0, 5} give entries at 0, 1 and 2 and three blank labels.
        for (int votes : optionVotes) {
            xVals.add("");
            yVals.add(new Entry(votes, index++));
        }

        PieDataSet dataSet = new PieDataSet(yVals, "");
        dataSet.setSliceSpace(2f);
        dataSet.setColors(optionColors);

        PieData data = new PieData(xVals, dataSet);
        data.setValueTextSize(12f);
        data.setValueTextColor(Color.WHITE);

        // The formatter is built on the first call and reused afterwards; it shows whole numbers
        // only, so a value of 5.0 is drawn as 5.
        if (null == chartValueFormatter) {
            chartValueFormat = NumberFormat.getInstance();
            chartValueFormat.setMaximumFractionDigits(0);
            chartValueFormatter = new ValueFormatter() {
                @Override
                public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                    return chartValueFormat.format(value);
                }
            };
        }

        data.setValueFormatter(chartValueFormatter);

        return data;
    }

    @NonNull
    public Drawable[] getDefaultOptionDrawables() {
        return optionDrawables;
    }
}
