/*
 * Shows filtered calendar events as agenda rows and starts a date header at the first event of
 * each later day. Calling setEvents or setFilter on the base class runs performFiltering. The
 * override here rebuilds the filtered list, then allocates three parallel arrays (headers,
 * startTimes, summaries) sized to the new count. Headers are computed up front. Start times and
 * summaries are built lazily in getView and cached by position until the next filtering pass
 * replaces the arrays. getView indexes these arrays directly, so it relies on performFiltering
 * having run for the current data.
 */
package com.valrenex.gps.calendar.ui;

import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valrenex.gps.library.R;
import com.valrenex.tokknox.calendar.model.EventImpl;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class AgendaAdapter extends BaseEventsAdapter {

    /**
     * Parallel to the filtered list by position; a null entry means no header for that row.
     */
    protected String[] headers;
    /**
     * Lazily filled cache of formatted start times, discarded when filtering reallocates the
     * array.
     */
    protected String[] startTimes;
    /**
     * Lazily built HTML summaries, cached so Html.fromHtml runs once per row per filtering pass.
     */
    protected Spanned[] summaries;
    protected DateTimeZone timezone;
    protected DateTimeFormatter startTimeFormatter;
    protected DateTimeFormatter dateFormatter;

    public AgendaAdapter(DateTimeZone timezone) {
        if (timezone == null) throw new IllegalArgumentException("Must supply the timezone");
        this.timezone = timezone;
        // Both formatters carry the supplied zone, so printed times and dates match the day
        // boundaries used for headers in performFiltering.
        startTimeFormatter = DateTimeFormat.shortTime().withZone(timezone);
        dateFormatter = DateTimeFormat.fullDate().withZone(timezone);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row already holds its ViewHolder in its tag, so lookups only happen for newly
        // inflated rows.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.fragment_agenda_list_item, parent, false);
            ViewHolder holder = new ViewHolder();
            holder.label = convertView.findViewById(R.id.label);
            holder.header = (TextView) convertView.findViewById(R.id.header);
            holder.startTime = (TextView) convertView.findViewById(R.id.startTime);
            holder.summary = (TextView) convertView.findViewById(R.id.title);
            convertView.setTag(holder);
        }

        EventImpl event = (EventImpl) getItem(position);
        ViewHolder holder = (ViewHolder) convertView.getTag();

        // The header is hidden rather than left empty, so rows within the same day collapse the
        // header space.
        if (headers[position] != null) {
            holder.header.setText(headers[position]);
            holder.header.setVisibility(View.VISIBLE);
        } else {
            holder.header.setVisibility(View.GONE);
        }

        holder.label.setBackgroundColor(event.getColor());

        // Formatted once per position, then reused on later binds while the row scrolls in and
        // out.
        if (startTimes[position] == null) {
            startTimes[position] = startTimeFormatter.print(event.getStartTime().getTimeInMillis());
        }
        holder.startTime.setText(startTimes[position]);

        if (summaries[position] == null) {
            StringBuilder sb = new StringBuilder();
            String category = event.getCategory();
            // The categories are compared ignoring case. Game and tournament rows show the bold
            // category, then an optional "vs" opponent line and location, and use the localized vs
            // string from resources.
            if (StringUtils.equalsIgnoreCase(category, "Home Game")
                    || StringUtils.equalsIgnoreCase(category, "Away Game")
                    || StringUtils.equalsIgnoreCase(category, "Tournament")) {
                sb.append("<b>").append(category).append("</b>")
                        ;
                // The opponent comes from an event extra and is HTML-encoded before being inserted
                // into the markup.
                String opponent = (String) event.getExtra("X-PGN-OPPOSINGTEAM");
                if (StringUtils.isNotBlank(opponent)) {
                    sb.append(" <small>")
                            .append(parent.getContext().getResources().getString(R.string.vs))
                            .append(' ')
                            .append(TextUtils.htmlEncode(opponent))
                    ;
                }
                String loc = event.getLocation();
                if (StringUtils.isNotBlank(loc)) {
                    sb.append("<br/>").append(TextUtils.htmlEncode(loc))
                    ;
                }
                sb.append("</small>");
                summaries[position] = Html.fromHtml(sb.toString());
            } else {
                // Other events show the bold summary and, when it is not blank, the location in
                // small text.
                String summary = event.getSummary();
                sb.append("<b>").append(summary == null ? null : TextUtils.htmlEncode(summary)).append("</b>")
                        ;
                String loc = event.getLocation();
                if (StringUtils.isNotBlank(loc)) {
                    sb.append("<br/><small>").append(TextUtils.htmlEncode(loc)).append("</small>");
                }
                summaries[position] = Html.fromHtml(sb.toString());
            }
        }
        holder.summary.setText(summaries[position]);
        return convertView;
    }

    @Override
    protected void performFiltering() {
        super.performFiltering();
        // Calls super first so getCount reflects the freshly filtered list.
        int count = getCount();
        if (count == 0) {
            startTimes = null;
            summaries = null;
            headers = null;
        } else {
            startTimes = new String[count];
            summaries = new Spanned[count];
            headers = new String[count];

            // Tracks the day of the last header written. A header is added only when an event's
            // local day is later than that day. For example, events at Mon 09:00, Mon 14:00 and
            // Tue 10:00 get headers at positions 0 and 2 only.
            DateTime currentDate = null;

            for (int i = 0; i < count; i++) {
                EventImpl event = (EventImpl) getItem(i);
                if (currentDate == null) {
                    // Truncating to start of day in the adapter's zone makes any two times on the
                    // same local date compare equal.
                    currentDate = new DateTime(event.getStartTime().getTimeInMillis(), timezone)
                            .withTimeAtStartOfDay();
                    headers[i] = dateFormatter.print(currentDate);
                } else {
                    DateTime dtStart = new DateTime(event.getStartTime().getTimeInMillis(), timezone)
                            .withTimeAtStartOfDay();
                    if (dtStart.isAfter(currentDate)) {
                        currentDate = dtStart;
                        headers[i] = dateFormatter.print(currentDate);
                    }
                }
            }
        }
    }

    /**
     * Caches the row's child views so getView avoids repeated findViewById calls on recycled rows.
     */
    private class ViewHolder {
        public TextView header;
        public View label;
        public TextView startTime;
        public TextView summary;
    }
}
