/*
 * Lays out timed blocks inside a vertical scroll view. Each block's top offset comes from its
 * start time since midnight and its height from its duration. Callers queue blocks with
 * addSchedule, removeSchedule or clearSchedules, then call rearrange to rebuild the block views.
 * rearrange greedily packs non-overlapping blocks into side-by-side columns of equal width.
 * adjustElapsedTime sizes a separate elapsed-time view, and scrollToCurrentTime scrolls relative
 * to that view's bottom edge.
 */
package com.valrenex.gps.calendar.ui;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valrenex.gps.library.R;

import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.Period;

/**
 * View to represent the day where we draw blocks of time to represent an event
 */
public class DayView extends ScrollView {

    /**
     * Holds two fixed children from the layout followed by one child per rendered schedule.
     */
    private FrameLayout schedulesContainer;
    private View elapsedView;
    private OnScheduleClickedListener onScheduleClickedListener;

    /**
     * The pending schedule data; no views change until rearrange runs.
     */
    private List<Schedule> schedules;
    private List<List<Schedule>> scheduleGroups;

    public DayView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initUI(context);
    }

    public DayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initUI(context);
    }

    public DayView(Context context) {
        super(context);
        initUI(context);
    }

    private void initUI(Context context) {
        LayoutInflater.from(context).inflate(R.layout.day_view, this, true);
        schedulesContainer = (FrameLayout) findViewById(R.id.scheduleContainer);
        elapsedView = findViewById(R.id.elapsed);
    }

    public void setOnScheduleClickedListener(OnScheduleClickedListener l) {
        onScheduleClickedListener = l;
    }

    /**
     * Scrolls so the view sits offset pixels above the bottom of the elapsed view. The offset is
     * one hour slot plus a separator plus the minutes fraction. For example, with a 60 px slot, a
     * 1 px separator and a time of 9:30, the offset is 61 + 30 = 91. At any time in hour 0 the
     * offset is 0.
     */
    public void scrollToCurrentTime() {
        DateTime now = new DateTime();
        int hours = now.getHourOfDay();
        int minutes = now.getMinuteOfHour();

        int offset;

        if (hours == 0) {
            offset = 0;
        } else {
            Resources resources = getContext().getResources();
            float hourSlotHeight = resources.getDimension(R.dimen.day_view_hour_slot_height);

            offset = (int) hourSlotHeight
                    + resources.getDimensionPixelSize(R.dimen.day_view_hour_separator_height);
            if (minutes > 0) {
                offset += ((int) (minutes * hourSlotHeight / 60.0f));
            }
        }
        smoothScrollTo(0, elapsedView.getBottom() - offset);
    }

    public void adjustElapsedTime(Period elapsed) {
        FrameLayout.LayoutParams lp = (LayoutParams) elapsedView.getLayoutParams();
        // Elapsed periods of 24 hours or more fill the container instead of being measured.
        if (elapsed.getHours() >= 24) {
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            lp.height = calculateHeight(elapsed, getContext().getResources());
        }
        elapsedView.setLayoutParams(lp);
    }

    public void addSchedule(DateTime start, DateTime end, String title, String description,
                            int color, Object tag) {
        if (schedules == null) {
            schedules = new LinkedList<>();
        }
        Schedule s = new Schedule();
        s.start = start;
        s.end = end;
        s.title = title;
        s.description = description;
        s.color = color;
        s.tag = tag;
        schedules.add(s);
    }

    public void removeSchedule(int index) {
        if (index < 0 || schedules == null || index >= schedules.size()) {
            throw new IllegalArgumentException("Index " + index + " out of range. Total: 0");
        }
        schedules.remove(index);
    }

    public void clearSchedules() {
        if (schedules != null) {
            schedules.clear();
        }
    }

    /**
     * Discards previously rendered schedule views and rebuilds them from the schedules list. Call
     * it after any change to the schedules or to the click listener.
     */
    public void rearrange() {
        int count = schedulesContainer.getChildCount();
        if (count > 2) { // Keep the first two children; the rest are schedule views
            for (int i = 2; i < count; i++) {
                // Always removes index 2, because each removal shifts the remaining schedule views
                // down into that slot.
                schedulesContainer.removeViewAt(2);
            }
        }

        if (schedules == null || schedules.size() == 0) {
            return;
        }

        // First-fit packing puts each schedule in the first column where it overlaps nothing. For
        // example, A 9–10, B 9:30–11 and C 10–12 give columns [A, C] and [B], because C starts as
        // A ends.
        scheduleGroups = new LinkedList<>();
        for (Schedule s : schedules) {
            boolean added = false;
            for (List<Schedule> group : scheduleGroups) {
                if (added) break;

                boolean conflict = false;
                for (Schedule sch : group) {
                    if (s.overlap(sch)) {
                        conflict = true;
                        break;
                    }
                }
                if (!conflict) {
                    group.add(s);
                    added = true;
                }
            }
            if (!added) {
                List<Schedule> newGroup = new LinkedList<>();
                newGroup.add(s);
                scheduleGroups.add(newGroup);
            }
        }

        LayoutInflater inflater = LayoutInflater.from(getContext());
        Resources resources = getContext().getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        int displayWidth = metrics.widthPixels;
        float hourLabelWidth = resources.getDimension(R.dimen.day_view_hour_label_width);
        float hourLabelMarginRight = resources.getDimension(R.dimen.day_view_hour_label_margin_right);

        final int availableWidth = displayWidth - ((int)(hourLabelWidth + hourLabelMarginRight));
        // Columns share the width left after the hour labels. For example, a 1080 px display minus
        // 120 px of labels, split over 3 columns, gives 320 px each.
        int groupWidth = scheduleGroups.size() <= 1
                ? availableWidth
                : (int)((float)availableWidth / scheduleGroups.size());

        int i = 0;
        for (List<Schedule> group : scheduleGroups) {
            // Column i starts after the hour labels plus i column widths.
            int groupLeftMargin = (int)(hourLabelWidth + hourLabelMarginRight + i * groupWidth);
            for (Schedule s : group) {
                View v = inflater.inflate(R.layout.day_view_schedule, schedulesContainer, false);
                if (StringUtils.isNotBlank(s.title)) {
                    ((TextView)v.findViewById(R.id.title)).setText(s.title);
                } else {
                    v.findViewById(R.id.title).setVisibility(View.GONE);
                }
                if (StringUtils.isNotBlank(s.description)) {
                    ((TextView)v.findViewById(R.id.description)).setText(s.description);
                } else {
                    v.findViewById(R.id.description).setVisibility(View.GONE);
                }
                v.setBackgroundColor(s.color);
                // The click handler is only attached if a listener is set when rearrange runs; the
                // schedule's tag is forwarded to it.
                if (onScheduleClickedListener != null) {
                    v.setTag(s.tag);
                    v.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onScheduleClickedListener.onScheduleClicked(DayView.this, v.getTag());
                        }
                    });
                }
                LayoutParams lp = new LayoutParams(groupWidth,
                        calculateHeight(s.start, s.end, resources));
                lp.setMargins(groupLeftMargin, calculateTopMargin(s.start, resources), 0, 0);
                schedulesContainer.addView(v, lp);
            }
            i++;
        }
    }

    private static int calculateHeight(DateTime start, DateTime end, Resources resources) {
        return calculateHeight(new Period(start, end), resources);
    }

    /**
     * Only the period's hour and minute fields count, and each full hour adds one separator. For
     * example, 2h30 with a 60 px slot and a 1 px separator gives 120 + 2 + 30 = 152 px.
     */
    private static int calculateHeight(Period period, Resources resources) {
        int hours = period.getHours();
        int mins = period.getMinutes();

        float hourSlotHeight = resources.getDimension(R.dimen.day_view_hour_slot_height);
        float minuteSlotHeight = hourSlotHeight / 60.0f;
        return (int)(hours * hourSlotHeight
                + resources.getDimensionPixelSize(R.dimen.day_view_hour_separator_height) * hours
                + mins * minuteSlotHeight);
    }

    /**
     * The top offset is the height of the span from the start of that day to the start time,
     * measured the same way as a block's height.
     */
    private static int calculateTopMargin(DateTime start, Resources resources) {
        return calculateHeight(new Period(start.withTimeAtStartOfDay(), start), resources);
    }

    public static interface OnScheduleClickedListener {
        void onScheduleClicked(DayView view, Object tag);
    }

    private static class Schedule {

        public DateTime start;
        public DateTime end;
        public String title;
        public String description;
        public int color;
        public Object tag;

        /**
         * Treats intervals as half-open, so a block ending exactly when another starts does not
         * overlap it.
         */
        public boolean overlap(Schedule other) {
            return (other.start.isBefore(end) && start.isBefore(other.end));
        }

    }
}
