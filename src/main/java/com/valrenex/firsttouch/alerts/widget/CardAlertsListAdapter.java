/*
 * Turns each alert into a card row, precomputing per-alert display data: sender line, relative
 * time, cover media, calendar event text and media count. The overridden notifyDataSetChanged
 * rebuilds cachedInfos as a list parallel to getAlerts(), and getItemViewType and getView read it
 * by the same position. That rebuild must therefore run after any change to the alerts and before
 * rows are drawn. The name setters and notifyTimeChanged only null out cached strings and call the
 * base notification, so getView recomputes those strings lazily. Clicks on a card's cover or its
 * popup menu are forwarded to an optional Listener.
 */
package com.valrenex.firsttouch.alerts.widget;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.valrenex.firsttouch.alerts.R;
import com.valrenex.firsttouch.alerts.model.Alert;
import com.valrenex.firsttouch.alerts.model.Attachment;
import com.valrenex.tokknox.calendar.utils.ICalendarHelper;
import com.valrenex.tokknox.utils.StringSet;
import com.valrenex.tokknox.utils.ThumbnailUtils;
import com.valrenex.tokknox.widget.MediaAttachmentPreview;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.Component;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.DtEnd;
import net.fortuna.ical4j.model.property.DtStart;
import net.fortuna.ical4j.model.property.Location;
import net.fortuna.ical4j.model.property.Summary;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DurationFormatUtils;

public class CardAlertsListAdapter extends BaseAlertsListAdapter {
    /**
     * Callbacks raised by card clicks; when no listener is set, these clicks are ignored.
     */
    public interface Listener {
        /**
         * Called when the 'more' item is selected (on any card) and the item selected is 'Delete'.
         *
         * @param sender The instance that initiated the event
         * @param alert The alert to delete
         */
        void onDeleteAlert(@NonNull CardAlertsListAdapter sender, @NonNull Alert alert);

        /**
         * Called when the 'more' item is selected (on any card) and the item selected is 'View
         * attachments'.
         *
         * @param sender The instance that initiated the event
         * @param alert The alert for which to view the attachments
         */
        void onViewAllAttachments(@NonNull CardAlertsListAdapter sender, @NonNull Alert alert);

        /**
         * Called when the cover for any card is clicked.
         *
         * @param sender The instance that initiated the event
         * @param preview The attachment holding the preview media descriptor
         * @param original The attachment holding the original media descriptor (fallback in case
         *                 'preview' is null)
         */
        void onCoverClicked(@NonNull CardAlertsListAdapter sender,
                            Attachment preview,
                            Attachment original);
    }

    /**
     * Values returned by getItemViewType; they must stay within 0 to getViewTypeCount() - 1, as
     * the Android adapter contract requires.
     */
    private static final int VIEW_TYPE_WITH_COVER = 0;
    private static final int VIEW_TYPE_NO_COVER   = 1;

    /**
     * Colors for the time label, chosen per row by isAlertFresh(alert id).
     */
    private int freshAlertColor;
    private int cachedAlertColor;

    /**
     * The application context, so the adapter does not keep an Activity alive; it is used for
     * avatar loading and date formatting.
     */
    private Context context;

    /**
     * Group id to group name, and sender id to display name; both stay null until first set, and
     * getView then treats them as having no entries.
     */
    private Map<String, String> alertGroupNames;
    private Map<String, String> displayNames;

    /**
     * One entry per alert in getAlerts() order, so the same index addresses both lists; remove()
     * and notifyDataSetChanged keep them aligned.
     */
    private ArrayList<CachedInfo> cachedInfos;
    /**
     * Alert group ids whose cards offer Delete; null means no group is allowed.
     */
    private Set<String> canDeleteAlertGroupIds;

    private Listener listener;

    /**
     * Both colors are resolved once here rather than on every bind.
     */
    public CardAlertsListAdapter(@NonNull Context context) {
        super();

        this.context     = context.getApplicationContext();
        freshAlertColor  = context.getResources().getColor(R.color.red_500);
        cachedAlertColor = context.getResources()
                .getColor(R.color.material_secondary_text_light_theme);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * The set is created lazily, and a refresh happens only when add or remove reports an actual
     * change, so repeated calls with the same value cost nothing. The base notification is used
     * because only menu and icon visibility change, so attachments need no rescan.
     */
    public void setDeletionAllowed(@NonNull String alertGroupId, boolean value) {
        if (value) {
            if (canDeleteAlertGroupIds == null) {
                canDeleteAlertGroupIds = new StringSet();
            }

            if (canDeleteAlertGroupIds.add(alertGroupId)) {
                super.notifyDataSetChanged();
            }
        } else {
            if (canDeleteAlertGroupIds != null) {
                if (canDeleteAlertGroupIds.remove(alertGroupId)) {
                    super.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Notifies only if something was actually removed.
     */
    public void clearDeletionAllowed() {
        if (canDeleteAlertGroupIds != null) {
            if (!canDeleteAlertGroupIds.isEmpty()) {
                canDeleteAlertGroupIds.clear();
                super.notifyDataSetChanged();
            }
        }
    }

    /**
     * Returns the internal map itself, which is null before setDisplayNames is first called, so a
     * caller's edits affect later rebinds.
     */
    public Map<String, String> getDisplayNames() {
        return displayNames;
    }

    /**
     * The entries are copied into the adapter's own map, so later edits to the caller's map are
     * not seen. Cached sender lines are cleared because they are built from display names.
     */
    public void setDisplayNames(@NonNull Map<String, String> names) {
        if (displayNames == null) {
            displayNames = new HashMap<>();
        } else {
            displayNames.clear();
        }

        displayNames.putAll(names);

        if (cachedInfos != null && !cachedInfos.isEmpty()) {
            for (CachedInfo ci : cachedInfos) {
                ci.senderDescription = null;
            }
        }

        super.notifyDataSetChanged();
    }

    /**
     * Same pattern as setDisplayNames; group names feed the receiver half of each cached sender
     * line.
     */
    public void setAlertGroupNames(@NonNull Map<String, String> names) {
        if (alertGroupNames == null) {
            alertGroupNames = new HashMap<>();
        } else {
            alertGroupNames.clear();
        }

        alertGroupNames.putAll(names);

        if (cachedInfos != null && !cachedInfos.isEmpty()) {
            for (CachedInfo ci : cachedInfos) {
                ci.senderDescription = null;
            }
        }

        super.notifyDataSetChanged();
    }

    /**
     * Clears the cached relative-time strings so the next bind recomputes them against the current
     * clock. When there are no cached rows, no notification is sent.
     */
    public void notifyTimeChanged() {
        if (cachedInfos != null && !cachedInfos.isEmpty()) {
            for (CachedInfo ci : cachedInfos) {
                ci.creationTime = null;
            }

            super.notifyDataSetChanged();
        }
    }

    /**
     * Rebuilds cachedInfos from scratch by scanning every alert's attachments in order, then tells
     * the base class to redraw. Any change to the alerts must go through here before getView runs,
     * or positions would read stale or missing cache entries.
     */
    @Override
    public void notifyDataSetChanged() {
        int count = getCount();
        if (count > 0) {
            if (cachedInfos == null) {
                cachedInfos = new ArrayList<>();
            } else {
                cachedInfos.clear();
            }

            cachedInfos.ensureCapacity(count);

            // Building this cache discards any sender and time strings computed earlier, so
            // getView recomputes them for every row after a rebuild.
            for (Alert a : getAlerts()) {
                CachedInfo ci           = new CachedInfo();
                Attachment coverPreview = null;
                Attachment coverOriginal = null;
                // Holds the most recent thumbnail. It is cleared by each calendar, audio, image or
                // video attachment, so it pairs only with the next such attachment; other types
                // leave it untouched.
                Attachment tempPreview  = null;
                Attachment current      = null;

                for (Attachment att : a.getAttachments()) {
                    String attachmentType = att.getType();

                    current = att;

                    // The event fields are filled from the first calendar attachment whose text
                    // parses to a summary or detail; later calendar attachments are skipped once
                    // either field is non-blank.
                    if (StringUtils.equalsIgnoreCase("calendar", attachmentType)) {
                        if (StringUtils.isBlank(ci.eventSummary) &&
                                StringUtils.isBlank(ci.eventDetail)) {
                            String iCal = att.getText();
                            if (StringUtils.isNotBlank(iCal)) {
                                // Only the first calendar attachment with event info is used.
                                extractEventSummaryAndDetails(ci, context, iCal);
                            }
                        }

                        // A thumbnail just before a calendar attachment is discarded rather than
                        // carried on to a later media attachment.
                        tempPreview = null;
                    } else if (StringUtils.equalsIgnoreCase("thumbnail", attachmentType)) {
                        // A thumbnail applies to the media attachment that follows it.
                        tempPreview = att;
                    } else if (StringUtils.equalsIgnoreCase("audio", attachmentType)) {
                        // Audio becomes the cover only when nothing was chosen yet, and it never
                        // carries a preview, so an image or video with a thumbnail can replace it
                        // later.
                        if (coverOriginal == null) {
                            coverOriginal = current;
                            coverPreview  = null;
                        }

                        tempPreview = null;
                        // Only audio, image and video are counted; calendar and thumbnail
                        // attachments are not, and the count decides whether View attachments is
                        // offered.
                        ci.attachmentCount++;
                    } else if (StringUtils.equalsIgnoreCase("image", attachmentType)) {
                        // If one isn't already set use it. If one is set and is **not** an image
                        // (or has no preview) and the temp preview is valid then override it.
                        if (coverOriginal == null) {
                            coverOriginal = current;
                            coverPreview  = tempPreview;
                        } else if (coverPreview == null ||
                                !StringUtils.equalsIgnoreCase(coverOriginal.getType(), "image")) {
                            // An image with a thumbnail also replaces a video cover that already
                            // has a preview, since the cover is not an image; an image without a
                            // thumbnail never replaces anything.
                            if (tempPreview != null) {
                                coverOriginal = current;
                                coverPreview  = tempPreview;
                            }
                        }

                        tempPreview = null;
                        ci.attachmentCount++;
                    } else if (StringUtils.equalsIgnoreCase("video", attachmentType)) {
                        // If one isn't already set use it. If one is set without a preview
                        // and the temp preview is valid then override it.
                        if (coverOriginal == null) {
                            // A video replaces the current cover only if that cover lacks a
                            // preview, so an image that already has a thumbnail keeps its place.
                            coverOriginal = current;
                            coverPreview  = tempPreview;
                        } else if (coverPreview == null) {
                            if (tempPreview != null) {
                                coverOriginal = current;
                                coverPreview  = tempPreview;
                            }
                        }

                        tempPreview = null;
                        ci.attachmentCount++;
                    }
                }

                // No cover is built unless some audio, image or video was seen, and
                // getItemViewType then picks the no-cover layout.
                if (coverOriginal != null) {
                    ci.cover              = new CoverInfo();
                    ci.cover.preview      = coverPreview;
                    ci.cover.original     = coverOriginal;
                    long durationInMillis =
                            coverOriginal.getMediaDescriptor().getDurationInMilliseconds();
                    // -1 marks an unknown duration and leaves duration null. Otherwise it is
                    // zero-padded minutes and seconds, e.g. 83000 ms gives "01:23"; with no hours
                    // field, hours are folded into the minutes.
                    if (-1 != durationInMillis) {
                        ci.cover.duration = DurationFormatUtils.formatDuration(
                                durationInMillis,
                                "mm:ss",
                                true);
                    }
                }

                cachedInfos.add(ci);
            }
        } else {
            // With no alerts, the cache is emptied so it still matches the data.
            if (cachedInfos != null) {
                cachedInfos.clear();
            }
        }

        // Called only after the cache matches the data, because the redraw calls getView.
        super.notifyDataSetChanged();
    }

    /**
     * Remove the alert with the given ID.
     *
     * @param id The ID of the alert to remove
     * @return true if the alert was found and removed, false if not found
     */
    @Override
    public boolean remove(@NonNull String id) {
        // Scans linearly for the first alert with the id; if none matches, index ends equal to the
        // size and nothing is removed.
        boolean result  = false;
        List<Alert> dataset = getAlerts();
        if (dataset != null && !dataset.isEmpty()) {
            int index = 0;

            for (Alert a : dataset) {
                if (StringUtils.equals(a.getId(), id)) {
                    break;
                }

                ++index;
            }

            // The same index is removed from cachedInfos to keep the two lists parallel. The base
            // notification is enough because the remaining entries stay valid, and the result is
            // true whenever a match was found.
            if (index < dataset.size()) {
                Alert a        = dataset.remove(index);
                CachedInfo removedInfo = cachedInfos.remove(index); // remove cached item too

                if (a != null && removedInfo != null) {
                    super.notifyDataSetChanged();
                }

                result = true;
            }
        }

        return result;
    }

    @Override
    public int getViewTypeCount() {
        // One layout with a cover and one without.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Reads the cache built by notifyDataSetChanged, so it depends on that rebuild having
        // covered this position.
        CachedInfo ci = cachedInfos.get(position);

        return ci.cover != null ? VIEW_TYPE_WITH_COVER : VIEW_TYPE_NO_COVER;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        // A recycled convertView always has the same view type as this position, so its holder
        // fits the layout it needs.
        int viewType = getItemViewType(position);
        ViewHolder holder;

        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            holder = new ViewHolder();

            if (VIEW_TYPE_NO_COVER == viewType) {
                convertView = inflater.inflate(
                        R.layout.layout_alerts_list_item_card_no_cover,
                        parent,
                        false);
            } else if (VIEW_TYPE_WITH_COVER == viewType) {
                convertView = inflater.inflate(
                        R.layout.layout_alerts_list_item_card_with_cover,
                        parent,
                        false);

                // The click listener is attached once, when the view is created; it reads the
                // CoverInfo tag set on each bind, so a click reports the alert currently shown.
                holder.cover = (MediaAttachmentPreview)convertView.findViewById(R.id.cover);
                holder.cover.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null) {
                            CoverInfo ci = (CoverInfo)view.getTag();

                            listener.onCoverClicked(CardAlertsListAdapter.this,
                                    ci.preview,
                                    ci.original);
                        }
                    }
                });
            } else {
                // Not reached in practice, since getItemViewType returns only the two known types.
                throw new UnsupportedOperationException("Unknown view type");
            }

            // These views exist in both layouts; only the cover is layout-specific.
            holder.avatar   = (ImageView)convertView.findViewById(R.id.avatar);
            holder.name     = (TextView)convertView.findViewById(R.id.name);
            holder.time     = (TextView)convertView.findViewById(R.id.time);
            holder.subject  = (TextView)convertView.findViewById(R.id.subject);
            holder.message  = (TextView)convertView.findViewById(R.id.message);
            holder.eventSummary = (TextView)convertView.findViewById(R.id.eventSummary);
            holder.eventDetails = (TextView)convertView.findViewById(R.id.eventDetails);
            holder.more     = convertView.findViewById(R.id.more);

            // Created once per inflated view; the row position is read from the tag that each bind
            // sets, and the menu is rebuilt on every click so visibility reflects the current
            // state.
            holder.more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int pos = (Integer)view.getTag();
                    Alert al = (Alert)getItem(pos);

                    PopupMenu popupMenu = new PopupMenu(parent.getContext(), view);
                    popupMenu.setOnMenuItemClickListener(new PopupMenuListener(al));
                    popupMenu.inflate(R.menu.menu_alerts_list_item_card_popup);

                    MenuItem viewAttachments = popupMenu.getMenu().findItem(
                            R.id.action_view_attachments);
                    CachedInfo ci   = cachedInfos.get(pos);
                    // View attachments appears only with two or more audio, image or video
                    // attachments.
                    viewAttachments.setVisible(ci.attachmentCount > 1);

                    MenuItem delete = popupMenu.getMenu().findItem(R.id.action_delete);
                    // Delete appears only when this alert's group was allowed through
                    // setDeletionAllowed.
                    delete.setVisible(canDeleteAlertGroupIds != null &&
                            canDeleteAlertGroupIds.contains(al.getAlertGroupId()));

                    popupMenu.show();
                }
            });

            convertView.setTag(holder);
        }

        holder = (ViewHolder)convertView.getTag();

        Alert alert    = (Alert)getItem(position);
        CachedInfo ci  = cachedInfos.get(position);

        // Avatar
        String avatarId = (String)holder.avatar.getTag();
        String userId   = alert.getSenderId();
        if (avatarId == null || !StringUtils.equals(avatarId, userId)) {
            ThumbnailUtils.loadUserAvatar(context, userId, holder.avatar);

            holder.avatar.setTag(userId);
        }

        // Sender and receiver name
        if (ci.senderDescription == null) {
            String senderName = null;
            String receiverName = null;

            if (displayNames != null) {
                senderName = displayNames.get(alert.getSenderId());
            }

            if (alertGroupNames != null) {
                receiverName = alertGroupNames.get(alert.getAlertGroupId());
            }

            if (StringUtils.isNotBlank(senderName) && StringUtils.isNotBlank(receiverName)) {
                ci.senderDescription =
                        String.format(parent.getContext().getResources()
                                        .getString(R.string.fragment_alerts_list_sender_and_receiver_format),
                                senderName,
                                receiverName);
            } else {
                if (StringUtils.isNotBlank(senderName)) {
                    ci.senderDescription = senderName;
                } else if (StringUtils.isNotBlank(receiverName)) {
                    ci.senderDescription =
                            String.format(parent.getContext().getResources()
                                            .getString(R.string.fragment_alerts_list_sender_and_receiver_format),
                                    "",
                                    receiverName);
                } else {
                    // Not found and no data available.
                    ci.senderDescription = "";
                }
            }
        }

        holder.name.setText(ci.senderDescription);

        // Creation time
        if (ci.creationTime == null) {
            long currentTime    = System.currentTimeMillis();
            long creationTime   = alert.getCreationTime().getMillis();

            if (currentTime - creationTime < DateUtils.MINUTE_IN_MILLIS) {
                ci.creationTime =
                        parent.getContext().getString(R.string.time_moment_ago);
            } else {
                ci.creationTime = DateUtils.getRelativeTimeSpanString(
                        creationTime,
                        currentTime,
                        DateUtils.MINUTE_IN_MILLIS);
            }
        }

        holder.time.setText(ci.creationTime);
        holder.time.setTextColor(isAlertFresh(alert.getId()) ? freshAlertColor : cachedAlertColor);

        // Only the with-cover layout has a cover view, and the view type ties that layout to
        // ci.cover being set. Every cover field is assigned on each bind so a recycled view keeps
        // nothing of the previous alert; the preview name is null when the cover has no thumbnail.
        if (holder.cover != null && ci.cover != null) {
            holder.cover.setMediaType(ci.cover.original.getType());
            holder.cover.setPreviewAndOriginal(
                    ci.cover.preview != null ?
                            ci.cover.preview.getMediaDescriptor().getName() :
                            null,
                    ci.cover.original.getMediaDescriptor().getName());
            holder.cover.showProgress(false);
            holder.cover.setDuration(ci.cover.duration);
            holder.cover.setTag(ci.cover);
        }

        // Subject
        holder.subject.setText(alert.getSubject());

        // Message
        String msg = alert.getMessage();
        // Visibility is set in both branches because recycled views keep their last state.
        if (StringUtils.isNotBlank(msg)) {
            holder.message.setText(msg);
            holder.message.setVisibility(View.VISIBLE);
        } else {
            holder.message.setVisibility(View.GONE);
        }

        // Event summary and details
        if (StringUtils.isNotBlank(ci.eventSummary)) {
            holder.eventSummary.setText(ci.eventSummary);
            holder.eventSummary.setVisibility(View.VISIBLE);
        } else {
            holder.eventSummary.setVisibility(View.GONE);
        }

        if (StringUtils.isNotBlank(ci.eventDetail)) {
            holder.eventDetails.setText(ci.eventDetail);
            holder.eventDetails.setVisibility(View.VISIBLE);
        } else {
            holder.eventDetails.setVisibility(View.GONE);
        }

        // Display the more (v) icon if message is deletable or if it needs one due to attachments
        if ((canDeleteAlertGroupIds != null &&
                canDeleteAlertGroupIds.contains(alert.getAlertGroupId())) ||
                ci.attachmentCount > 1) {
            holder.more.setVisibility(View.VISIBLE);
            holder.more.setTag(Integer.valueOf(position));
        } else {
            holder.more.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Parses the iCalendar text and reads its first VEVENT: SUMMARY goes to eventSummary, and the
     * DTSTART to DTEND range plus LOCATION go to eventDetail. Returns true if either field ends
     * non-blank; when parsing yields nothing, info is left unchanged and false is returned.
     */
    protected boolean extractEventSummaryAndDetails(CachedInfo info,
                                                    Context context,
                                                    String iCal) {
        boolean result    = false;
        Calendar calendar = ICalendarHelper.parse(iCal);
        if (calendar != null) {
            Component component = calendar.getComponent(Component.VEVENT);
            if (component != null && component instanceof VEvent) {
                VEvent event = (VEvent)component;
                Summary subject = event.getSummary();
                if (subject != null) {
                    info.eventSummary = subject.getValue();
                }

                Date startTime = null;
                DtStart ds = event.getStartDate();
                if (ds != null) {
                    startTime = ds.getDate();
                }

                Date endTime = null;
                DtEnd de = event.getEndDate();
                if (de != null) {
                    endTime = de.getDate();
                }

                String formattedDateTimeRange = null;
                // A range needs both start and end; if either is missing, only the location can
                // appear in the details.
                if (startTime != null && endTime != null) {
                    formattedDateTimeRange = DateUtils.formatDateRange(
                            context,
                            startTime.getTime(),
                            endTime.getTime(),
                            // Abbreviated weekday, date, year and time
                            DateUtils.FORMAT_SHOW_TIME |
                                    DateUtils.FORMAT_SHOW_WEEKDAY |
                                    DateUtils.FORMAT_SHOW_YEAR |
                                    DateUtils.FORMAT_SHOW_DATE |
                                    DateUtils.FORMAT_ABBREV_ALL);
                }
                Location loc = event.getLocation();

                String formattedLocation = null;
                if (loc != null) {
                    formattedLocation = loc.getValue();
                }

                // Example: a range R and location L give "R\nL", shown as two lines; if only one
                // is non-blank, that one is used alone.
                if (StringUtils.isNotBlank(formattedDateTimeRange) &&
                        StringUtils.isNotBlank(formattedLocation)) {
                    info.eventDetail =
                            formattedDateTimeRange + "\n" + formattedLocation;
                } else if (StringUtils.isNotBlank(formattedDateTimeRange)) {
                    info.eventDetail = formattedDateTimeRange;
                } else if (StringUtils.isNotBlank(formattedLocation)) {
                    info.eventDetail = formattedLocation;
                } else {
                    // Cleared when neither part is available.
                    info.eventDetail = null;
                }

                result = StringUtils.isNotBlank(info.eventSummary) ||
                        StringUtils.isNotBlank(info.eventDetail);
            }
        }

        return result;
    }

    // Static so that it doesn't hold a reference to its outer class.
    private static class ViewHolder {
        public ImageView avatar;
        /**
         * Null for rows using the no-cover layout.
         */
        public MediaAttachmentPreview cover;
        public TextView name;
        public TextView time;
        public TextView subject;
        public TextView message;
        public TextView eventSummary;
        public TextView eventDetails;
        /**
         * Its tag holds the bound row position as an Integer for the click listener.
         */
        public View more;
    }

    // Static so that it doesn't hold a reference to its outer class.
    private static class CoverInfo {
        /**
         * original is the chosen audio, image or video attachment; preview is its thumbnail or
         * null; duration is "mm:ss" text or null when unknown.
         */
        public Attachment original;
        public Attachment preview;
        public String duration;
    }

    // Static so that it doesn't hold a reference to its outer class.
    private static class CachedInfo {
        /**
         * A CharSequence because getRelativeTimeSpanString returns one; null means it must be
         * recomputed on the next bind.
         */
        public CharSequence creationTime;
        /**
         * Null means it must be recomputed; an empty string means it was computed and no names
         * were available.
         */
        public String senderDescription;
        public String eventSummary;
        public String eventDetail;
        /**
         * The number of audio, image and video attachments.
         */
        public int attachmentCount;
        public CoverInfo cover;
    }

    /**
     * An inner class so it can reach the current listener; it captures the alert that was bound
     * when the menu was opened.
     */
    private class PopupMenuListener implements PopupMenu.OnMenuItemClickListener {
        private Alert alert;

        public PopupMenuListener(@NonNull Alert alert) {
            this.alert = alert;
        }

        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            // Returns true for the two known items, marking the click as handled even when no
            // listener is set.
            boolean result = true;
            int menuId     = menuItem.getItemId();

            if (R.id.action_view_attachments == menuId) {
                if (listener != null) {
                    listener.onViewAllAttachments(CardAlertsListAdapter.this, alert);
                }
            } else if (R.id.action_delete == menuId) {
                if (listener != null) {
                    listener.onDeleteAlert(CardAlertsListAdapter.this, alert);
                }
            } else {
                result = false;
            }

            return result;
        }
    }
}
