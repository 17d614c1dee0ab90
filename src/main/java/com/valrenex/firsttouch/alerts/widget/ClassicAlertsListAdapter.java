/*
 * Binds a list of alerts to rows that show a subject, a sender and group line, a message preview,
 * a relative time, an audio attachment count and an unread style. Per-position AlertInfo entries
 * in infos cache the derived strings and the read flag, and getView fills any missing field
 * lazily. The name setters and notifyTimeChanged clear only the fields they affect, then call the
 * base notifyDataSetChanged so the rest of the cache survives. The overriding notifyDataSetChanged
 * drops the whole cache instead, and ReadingHistory calls onUpdate to refresh read flags in place.
 */
package com.valrenex.firsttouch.alerts.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valrenex.firsttouch.alerts.R;
import com.valrenex.firsttouch.alerts.ReadingHistory;
import com.valrenex.firsttouch.alerts.model.Alert;
import com.valrenex.firsttouch.alerts.model.Attachment;
import com.valrenex.tokknox.calendar.utils.ICalendarHelper;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.Component;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.DtStart;
import net.fortuna.ical4j.model.property.Summary;

import org.apache.commons.lang3.StringUtils;

public class ClassicAlertsListAdapter extends BaseAlertsListAdapter implements ReadingHistory.Listener {

    private Context context;
    private ReadingHistory readingHistory;

    /**
     * Lookup maps keyed by sender id and by alert group id; they stay null until their setter
     * runs, and while either is null no sender line is built.
     */
    private Map<String, String> userNames;
    private Map<String, String> groupNames;

    // UI strings
    private final String emptySubject;
    private final String emptyMessage;
    private final String emptyMessageWithAttachments;
    private final String unknownUser;
    private final String unknownGroup;
    private final String senderAndReceiverFormat;
    private final String eventSummaryFormat;
    private final String recentlyCreated;

    private final int accentColor;
    private final int secondaryTextColor;


    /**
     * Parallel to the alert list by position; a null slot means that row has not been bound since
     * the last reset, and inside an entry a null field means that value must be recomputed.
     */
    private AlertInfo[ ] infos;

    public ClassicAlertsListAdapter(@NonNull Context context, @NonNull ReadingHistory readingHistory) {
        super();

        this.context = context;
        this.readingHistory = readingHistory;

        emptySubject = context.getString(R.string.fragment_alerts_list_empty_alert_subject);
        emptyMessage = context.getString(R.string.fragment_alerts_list_empty_alert_message);
        emptyMessageWithAttachments = context.getString(R.string.fragment_alerts_list_empty_alert_message_with_attachments);
        unknownUser = context.getString(R.string.fragment_alerts_list_unknown_sender);
        unknownGroup = context.getString(R.string.fragment_alerts_list_unknown_group);
        senderAndReceiverFormat = context.getString(R.string.fragment_alerts_list_sender_and_receiver_format);
        eventSummaryFormat = context.getString(R.string.fragment_alerts_list_event_summary_format);
        recentlyCreated = context.getString(R.string.time_moment_ago);

        // Resources.getColor with a theme argument exists from API 23; older versions use the
        // deprecated one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            accentColor = context.getResources().getColor(R.color.color_accent, context.getTheme());
            secondaryTextColor = context.getResources().getColor(R.color.material_secondary_text_light_theme, context.getTheme());

        } else {
            @SuppressWarnings("deprecation")
            int value = context.getResources().getColor(R.color.color_accent);
            accentColor = value;

            //noinspection deprecation
            secondaryTextColor = context.getResources().getColor(R.color.material_secondary_text_light_theme);
        }

        // Sizes the cache to the alerts already present, or leaves it empty when there is no list
        // yet.
        List<Alert> alerts = getAlerts();
        if (alerts == null) {
            infos = new AlertInfo[0];

        } else {
            infos = new AlertInfo[alerts.size()];
        }
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // A fresh array of nulls is needed because positions may now refer to different alerts, so
        // every row rebuilds its strings and read flag on its next bind.
        infos = new AlertInfo[getAlerts().size()];
    }

    public Map<String, String> getUserNames() {
        return userNames;
    }

    /**
     * Copies the entries into a map owned here, so later changes to the caller's map have no
     * effect on the rows.
     */
    public void setUserNames(@NonNull Map<String, String> userNames) {
        if (this.userNames == null) {
            this.userNames = new HashMap<String, String>();

        } else {
            this.userNames.clear();
        }

        this.userNames.putAll(userNames);

        // Only the sender line depends on the names, so only it is cleared;
        // super.notifyDataSetChanged is called instead of the override so the other cached fields
        // are kept.
        for (AlertInfo ui : infos) {
            if (ui != null) {
                ui.senderAndReceiver = null;
            }
        }

        super.notifyDataSetChanged();
    }

    public void setAlertGroupNames(@NonNull Map<String, String> alertGroupNames) {
        if (this.groupNames == null) {
            this.groupNames = new HashMap<String, String>();

        } else {
            this.groupNames.clear();
        }

        this.groupNames.putAll(alertGroupNames);

        // Same pattern as setUserNames: clear just the sender lines and redraw without dropping
        // the cache.
        for (AlertInfo ui : infos) {
            if (ui != null) {
                ui.senderAndReceiver = null;
            }
        }

        super.notifyDataSetChanged();
    }

    /**
     * Clears only the relative time texts, so the next bind computes them against the current
     * clock while subjects and previews stay cached.
     */
    public void notifyTimeChanged() {
        for (AlertInfo ui : infos) {
            if (ui != null) {
                ui.relativeTime = null;
            }
        }

        super.notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates a row only when no recycled view is offered, storing its child views in a
        // ViewHolder tag so recycled rows skip findViewById.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_classic_alerts_list_item, parent, false);

            ViewHolder vh = new ViewHolder();

            vh.unreadIndicator = convertView.findViewById(R.id.unreadIndicator);
            vh.subject = (TextView) convertView.findViewById(R.id.subject);
            vh.sender = (TextView) convertView.findViewById(R.id.sender);
            vh.message = (TextView) convertView.findViewById(R.id.message);
            vh.time = (TextView) convertView.findViewById(R.id.time);
            vh.attachmentsCount = (TextView) convertView.findViewById(R.id.attachmentsCount);

            convertView.setTag(vh);
        }

        ViewHolder vh = (ViewHolder) convertView.getTag();

        Alert alert = getAlerts().get(position);

        AlertInfo ui = infos[position];
        // The read flag comes from ReadingHistory only when the entry is created; after that
        // onUpdate keeps it current.
        if (ui == null) {
            ui = new AlertInfo();

            ui.read = readingHistory.isRead(alert.getId());

            infos[position] = ui;
        }

        if (ui.subject == null) {
            String subject = alert.getSubject();
            if (StringUtils.isNotBlank(subject)) {
                ui.subject = subject;

            } else {
                ui.subject = emptySubject;
            }
        }

        vh.subject.setText(ui.subject);

        if (ui.senderAndReceiver == null) {
            String sender = null;
            String receiver = null;

            // Unknown ids fall back to placeholder text, but a null map leaves its part null, and
            // the line is formatted only when both parts exist. For example, with user names set
            // but group names not yet set, senderAndReceiver stays null and is tried again on the
            // next bind.
            if (userNames != null) {
                sender = userNames.get(alert.getSenderId());

                if (sender == null) {
                    sender = unknownUser;
                }
            }

            if (groupNames != null) {
                receiver = groupNames.get(alert.getAlertGroupId());

                if (receiver == null) {
                    receiver = unknownGroup;
                }
            }

            if ((sender != null) && (receiver != null)) {
                ui.senderAndReceiver = String.format(senderAndReceiverFormat, sender, receiver);
            }
        }

        vh.sender.setText(ui.senderAndReceiver);

        if (ui.messagePreview == null) {
            // message preview (alert text or calendar event summary) and audio attachments count
            parseAttachments(alert, ui);

            // placeholder for empty messages
            if (StringUtils.isBlank(ui.messagePreview)) {
                // A blank preview becomes a placeholder, with a separate text when the alert has
                // at least one audio attachment.
                if (ui.attachmentsCount != null) {
                    ui.messagePreview = emptyMessageWithAttachments;

                } else {
                    ui.messagePreview = emptyMessage;
                }
            }
        }

        vh.message.setText(ui.messagePreview);

        if (ui.relativeTime == null) {
            long alertTime = alert.getCreationTime().getMillis();
            long nowTime = System.currentTimeMillis();

            // Up to one minute old, or dated in the future, shows the "moment ago"
            // text; older times are rounded to whole minutes or more.
            if (nowTime - alertTime <= DateUtils.MINUTE_IN_MILLIS) {
                ui.relativeTime = recentlyCreated;

            } else {
                // Minute resolution: an alert 5 minutes and 40 seconds old is reported as 5
                // minutes.
                ui.relativeTime = DateUtils.getRelativeTimeSpanString(alertTime, nowTime, DateUtils.MINUTE_IN_MILLIS);
            }
        }

        vh.time.setText(ui.relativeTime);


        // INVISIBLE rather than GONE keeps the row layout the same with or without a count.
        if (StringUtils.isBlank(ui.attachmentsCount)) {
            vh.attachmentsCount.setVisibility(View.INVISIBLE);

        } else {
            vh.attachmentsCount.setVisibility(View.VISIBLE);
            vh.attachmentsCount.setText(ui.attachmentsCount);
        }

        // Both branches set every styled property because a recycled view may still carry the
        // other state's colours and typefaces. Typeface.create with NORMAL derives a non-bold
        // variant of the current typeface, which is what undoes the bold set for unread rows.
        if (ui.read) {
            vh.unreadIndicator.setVisibility(View.INVISIBLE);

            vh.sender.setTextColor(secondaryTextColor);
            vh.sender.setTypeface(Typeface.create(vh.sender.getTypeface(), Typeface.NORMAL), Typeface.NORMAL);

            vh.subject.setTextColor(secondaryTextColor);
            vh.subject.setTypeface(Typeface.create(vh.subject.getTypeface(), Typeface.NORMAL), Typeface.NORMAL);

            vh.message.setTextColor(secondaryTextColor);

            vh.time.setTextColor(secondaryTextColor);

        } else {
            vh.unreadIndicator.setVisibility(View.VISIBLE);

            vh.sender.setTextColor(Color.BLACK);
            vh.sender.setTypeface(vh.sender.getTypeface(), Typeface.BOLD);

            vh.subject.setTextColor(accentColor);
            vh.subject.setTypeface(vh.subject.getTypeface(), Typeface.BOLD);

            vh.message.setTextColor(secondaryTextColor);

            vh.time.setTextColor(accentColor);
        }

        return convertView;
    }

    /**
     * Counts audio attachments and picks the preview: the alert message when it is not blank,
     * otherwise the summary of the first calendar attachment that yields one. Other attachment
     * types are ignored. Example: a blank message, two audio attachments and one calendar event
     * give a count of "2" and the event summary as preview.
     */
    private void parseAttachments(Alert alert, AlertInfo ui) {
        int attCount = 0;

        String message = alert.getMessage();

        for (Attachment att : alert.getAttachments()) {
            String type = att.getType();


            // Once a calendar summary fills message, later calendar attachments are skipped by the
            // blank check.
            if (StringUtils.equalsIgnoreCase("calendar", type)) {
                if (StringUtils.isBlank(message)) {
                    String iCal = att.getText();

                    if (StringUtils.isNotBlank(iCal)) {
                        message = extractEventSummary(context, eventSummaryFormat, iCal);
                    }
                }

            } else if (StringUtils.equalsIgnoreCase("audio", type)) {
                attCount++;
            }
        }


        // Null rather than "0", so getView hides the count and picks the plain empty-message
        // placeholder.
        ui.attachmentsCount = (attCount > 0) ? String.valueOf(attCount) : null;
        ui.messagePreview = message;
    }

    /**
     * Parses the iCalendar text and reads the first VEVENT's SUMMARY and DTSTART. Returns the
     * summary joined with the formatted start through eventSummaryFormat, or the summary alone
     * when there is no start, or null when parsing fails, there is no event or the summary is
     * blank; a start date without a summary is never used.
     */
    private static String extractEventSummary(Context context, String eventSummaryFormat, String iCal) {
        String result = null;

        String eventSummary = null;
        String eventStartDate = null;

        Calendar parsed = ICalendarHelper.parse(iCal);
        if (parsed != null) {
            Component vEventBase = parsed.getComponent(Component.VEVENT);

            if (vEventBase != null && vEventBase instanceof VEvent) {
                VEvent event = (VEvent) vEventBase;

                Summary summaryProp = event.getSummary();
                if (summaryProp != null) {
                    eventSummary = summaryProp.getValue();
                }

                DtStart dtStartProp = event.getStartDate();
                if (dtStartProp != null) {
                    Date startDateVal = dtStartProp.getDate();

                    if (startDateVal != null) {
                        long timeInMillis = startDateVal.getTime();

                        // Shows the start with weekday, date, year and time of day, all
                        // abbreviated.
                        int flags = DateUtils.FORMAT_SHOW_YEAR
                                | DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_SHOW_WEEKDAY;

                        flags |= DateUtils.FORMAT_SHOW_TIME
                                | DateUtils.FORMAT_ABBREV_ALL;

                        eventStartDate = DateUtils.formatDateTime(context, timeInMillis, flags);
                    }
                }

                if (StringUtils.isNotBlank(eventSummary) && StringUtils.isNotBlank(eventStartDate)) {
                    result = String.format(eventSummaryFormat, eventSummary, eventStartDate);

                } else if (StringUtils.isNotBlank(eventSummary)) {
                    result = eventSummary;
                }
            }
        }

        return result;
    }

    @Override
    public void onUpdate(@NonNull ReadingHistory readingHistory) {
        int alertsCount = getCount();

        if (alertsCount > 0) {
            List<Alert> alerts = getAlerts();

            for (int i = alertsCount - 1; i >= 0; i--) {
                if (infos[i] != null) {
                    infos[i].read = readingHistory.isRead(alerts.get(i).getId());
                }
            }

            super.notifyDataSetChanged();
        }
    }

    /**
     * Child views of one row, kept as that row's tag.
     */
    private static class ViewHolder {
        public View unreadIndicator;
        public TextView sender;
        public TextView subject;
        public TextView message;
        public TextView time;
        public TextView attachmentsCount;
    }

    /**
     * Derived display values for one alert; a null String field means not yet computed, except
     * attachmentsCount, which is also null when there are no audio attachments.
     */
    private static class AlertInfo {
        public boolean read;
        public String attachmentsCount;
        public String subject;
        public String senderAndReceiver;
        public String messagePreview;
        public CharSequence relativeTime;
    }

}
