/*
 * Backs a chat list with three kinds of row: messages the current user sent, messages others sent,
 * and messages still being sent; polls get separate rows depending on who created them. getView
 * first calls getItemViewType, which builds a Descriptor for the position on first use. That
 * descriptor holds the row type, the joined text and the media previews, and bindChat or bindPoll
 * later cache formatted times, vote counts, chart data and option details in it. The descriptors
 * array runs parallel to the message list. Callers must report updates, deletions and clock
 * changes through the notify methods so stale cached values are cleared. Clicks on previews, poll
 * options and poll buttons are passed to the two listener interfaces.
 */
package com.valrenex.gps.messaging;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.valrenex.gps.library.R;
import com.valrenex.gps.messaging.ui.MediaAttachmentPreview;
import com.valrenex.tokknox.messaging.model.Attachment;
import com.valrenex.tokknox.messaging.model.Attachment.Info;
import com.valrenex.tokknox.messaging.model.Message;
import com.valrenex.tokknox.messaging.model.Poll;
import com.valrenex.tokknox.messaging.model.PollOption;
import com.valrenex.tokknox.robospice.utils.CacheKeyUtils;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.utils.StringSet;
import com.valrenex.tokknox.utils.ThumbnailUtils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DurationFormatUtils;
import org.joda.time.DateTime;

/**
 * Each row's type is decided once, from the message's poll, id prefix and sender, and stays fixed
 * until its descriptor is cleared.
 */
public class ChatMessagesAdapter extends BaseAdapter {

    /**
     * Describes one audio, image or video attachment shown in a bubble. previewFileName stays null
     * for audio, or when no thumbnail attachment came right before it. duration stays null when
     * the attachment reports no positive length. Each instance is set as the tag of its
     * MediaAttachmentPreview and passed back through OnPreviewClickedListener.
     */
    public static class PreviewInfo {
        public String mediaType;
        public String previewFileName;
        public String mediaFileName;
        public String duration;
    }

    /**
     * Cached per poll option inside a Descriptor and set as the tag of the option row. The row's
     * click listener reads the two file names from it.
     */
    private static class PollOptionDescriptor {
        public boolean votedByMe;
        public String previewFileName;
        public String imageFileName;
        public String votesCountString;
    }

    /**
     * Per-message cache built in getItemViewType. Null fields such as dateTime, votedCountString,
     * chartData, closingTime and pollOptionDescriptors mean "not computed yet", and the bind
     * methods fill them on first bind.
     */
    private static class Descriptor {
        public int viewType;
        public String dateTime;
        public String messageText;
        public List<PreviewInfo> previews;
        public Poll poll;
        public int votedCount;
        public String votedCountString;
        public String closingTime;
        public String notRespondedText;
        public PieData chartData;
        public PollOptionDescriptor[] pollOptionDescriptors;
        public boolean canVote;
    }

    /**
     * Stored as the tag of a message row. bindChat writes nameTextView only for received messages,
     * and it null-checks avatar before use.
     */
    private static class ChatViewHolder {
        public LinearLayout bubble;
        public TextView messageTextView;
        public TextView chatTimeTextView;
        public TextView nameTextView;
        public ImageView avatar;
    }

    /**
     * Stored as the tag of a poll row. The per-option arrays have six slots, matching option1 to
     * option6 in the layout. actionsContainer, endPollButton and deleteButton may be null and are
     * checked before every use.
     */
    private static class PollViewHolder {
        public View[] optionLayouts;
        public RoundedImageView[] previews;
        public TextView[] options;
        public View[] selectedIndicators;
        public TextView[] optionVotes;
        public PieChart chart;
        public View actionsContainer;
        public View voteButton;
        public View endPollButton;
        public TextView closingTimeText;
        public TextView question;
        public View deleteButton;
        public TextView messageTimeText;
        public ImageView avatar;
        public TextView name;
    }

    /**
     * Each call is made from a click listener set up in createPollView. The Message comes from the
     * view tag that bindPoll set, and the poll comes from that message.
     */
    public interface OnPollActionListener {
        void onVote(@NonNull Message msg, @NonNull Poll poll);
        void onEnd(@NonNull Message msg, @NonNull Poll poll);
        void onDelete(@NonNull Message msg, @NonNull Poll poll);
        void onDisplayOptionImage(@NonNull String imageThumbnailFileName, @NonNull String imageFileName);
    }

    /**
     * Row type ids. BaseAdapter requires them to be distinct and to lie from 0 up to
     * getViewTypeCount() - 1, so adding a type means raising the count returned there.
     */
    private static final int TYPE_SENT = 0;
    private static final int TYPE_RECEIVED = 1;
    private static final int TYPE_SEND_IN_PROGRESS  =2;
    private static final int TYPE_POLL_BY_ME  =3;
    private static final int TYPE_POLL_BY_OTHERS  =4;
    /**
     * Shared by the message time and the poll closing time, so both show an abbreviated month, the
     * date and the time.
     */
    private static final int DATE_FORMAT_FLAGS = DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
            | DateUtils.FORMAT_ABBREV_MONTH;
    /**
     * Read once when the adapter is created. Sent and received rows and votedByMe are judged
     * against this id, so a different signed-in user needs a new adapter.
     */
    private String mCurrentUserId = Session.getCurrent().getUserId();
    /**
     * The application context, used to format message times in bindChat.
     */
    private Context context;
    private Map<String, String> userNames;
    private List<Message> messages;
    /**
     * Same length as messages when the list is non-empty, and null otherwise; a null slot means
     * that position's Descriptor has not been built yet.
     */
    private Descriptor[] descriptors;
    private OnPollActionListener onPollActionListener;
    private final int primaryColor;
    private final int myPollChartCenterColor;
    private final int otherPartyPollChartCenterColor;
    /**
     * The constructor reads indices 0 to 5, so the colour array resource must hold at least six
     * entries. Index i colours option row i and pie slice i.
     */
    private int[] optionColors;
    /**
     * Placeholder drawables per option index, shown while an option thumbnail loads, when it
     * fails, or when there is none.
     */
    private Drawable[] optionDrawables;
    /**
     * Both are built on the first constructData call and then reused for every chart.
     */
    private NumberFormat chartValueFormat;
    private ValueFormatter chartValueFormatter;
    private final String votedCountFormat;
    private final String closingTimeFormat;
    /**
     * Only one file can be marked as downloading at a time. Previews whose mediaFileName matches
     * it show progress.
     */
    private String downloadingMediaFileName;

    public interface OnPreviewClickedListener {
        void onPreviewClicked(View preview, PreviewInfo previewInfo);
    }

    private OnPreviewClickedListener onPreviewClickedListener;

    /**
     * On API 23 and later, colours are resolved with the theme-aware getColor. Older versions use
     * the deprecated form without a theme.
     */
    public ChatMessagesAdapter(Context context) {
        this.context = context.getApplicationContext();
        Resources res = context.getResources();
        Resources.Theme theme = context.getTheme();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.primaryColor = res.getColor(R.color.color_primary, theme);
            this.myPollChartCenterColor = res.getColor(R.color.sent_poll_chart_center_circle_color, theme);
            this.otherPartyPollChartCenterColor = res.getColor(R.color.received_poll_chart_center_circle_color, theme);
        } else {
            this.primaryColor = res.getColor(R.color.color_primary);
            this.myPollChartCenterColor = res.getColor(R.color.sent_poll_chart_center_circle_color);
            this.otherPartyPollChartCenterColor = res.getColor(R.color.received_poll_chart_center_circle_color);
        }
        this.optionColors = res.getIntArray(R.array.poll_option_colors);
        this.optionDrawables = new Drawable[] { new ColorDrawable(optionColors[0]), new ColorDrawable(optionColors[1]),
                new ColorDrawable(optionColors[2]), new ColorDrawable(optionColors[3]), new ColorDrawable(optionColors[4]),
                new ColorDrawable(optionColors[5])};
        this.votedCountFormat = res.getString(R.string.poll_voted_count_format);
        this.closingTimeFormat = res.getString(R.string.poll_closing_time_format);
    }

    /**
     * Maps sender id to display name. With a null map, name fields are cleared on bind.
     */
    public void setUserNames(Map<String,String> userNames) {
        this.userNames = userNames;
        notifyDataSetChanged();
    }

    /**
     * The list is kept as given and not copied, so later removals by the caller show through
     * getCount. A fresh descriptor array drops every cached value. For a null or empty list,
     * getCount returns 0, so the null descriptors array is never indexed.
     */
    public void setMessages(List<Message> messages) {
        this.messages = messages;
        if(this.messages == null || this.messages.size() == 0) {
            this.descriptors = null;
        } else {
            this.descriptors = new Descriptor[this.messages.size()];
        }
        notifyDataSetChanged();
    }

    /**
     * Passing false clears the mark whatever name is given. For example, setDownloading("a", true)
     * then setDownloading("b", false) leaves no file marked.
     */
    public void setDownloading(String mediaFileName, boolean value) {
        if(mediaFileName == null) {
            throw new IllegalArgumentException("Missing name of the media file being downloaded");
        }
        if(value) {
            this.downloadingMediaFileName = mediaFileName;
        } else {
            this.downloadingMediaFileName = null;
        }
        notifyDataSetChanged();
    }

    /**
     * Clears only the cached closingTime of poll rows, so the next bindPoll compares the end time
     * with the current time again and recomputes canVote. It rebinds only when at least one built
     * poll descriptor exists.
     */
    public void notifyTimeChanged() {
        if(descriptors != null) {
            boolean rebind = false;
            for(Descriptor d : descriptors) {
                if(d == null) { continue; }
                if(TYPE_POLL_BY_ME == d.viewType || TYPE_POLL_BY_OTHERS == d.viewType) {
                    d.closingTime = null;
                    rebind = true;
                }
            }
            if(rebind) {
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Dropping the descriptor makes getItemViewType rebuild it from the message on the next bind.
     * A position whose descriptor was never built needs no work. The index is not range-checked.
     */
    public void notifyMessageUpdated(int index) {
        if(descriptors != null && descriptors[index] != null) {
            descriptors[index] = null;
            notifyDataSetChanged();
        }
    }

    /**
     * Expects the message to be removed from the shared list already, since isEmpty is checked on
     * that list. The descriptor array then shrinks by one while keeping order. For example, with
     * length 4 and index 1, old[0] goes to slot 0 and old[2..3] go to slots 1 and 2.
     */
    public void notifyMessageDeleted(int index) {
        if(descriptors != null) {
            if(messages.isEmpty()) {
                descriptors = null;
            } else {
                Descriptor[] old = descriptors;
                descriptors = new Descriptor[old.length - 1];
                if(index == 0) {
                    // Removing the first entry: copies the remaining length - 1 entries down by
                    // one.
                    System.arraycopy(old, index + 1, descriptors, 0, old.length - index - 1);
                } else if(index == old.length - 1) {
                    // Removing the last entry: keeps the first length - 1 entries in place.
                    System.arraycopy(old, 0, descriptors, 0, old.length - 1);
                } else {
                    System.arraycopy(old, 0, descriptors, 0, index);
                    System.arraycopy(old, index + 1, descriptors, index, old.length - index - 1);
                }
            }
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return messages != null ? messages.size() : 0;
    }

    @Override
    public int getViewTypeCount() {
        // One for each row type constant, so ListView keeps a separate recycle pool for each type.
        return 5;
    }

    /**
     * Builds and caches the descriptor on first call. getView depends on this to fill
     * descriptors[position] before binding. The poll check comes first, so a poll message is
     * always a poll row, even if its id has the cache key prefix.
     */
    @Override
    public int getItemViewType(int position) {
        if(descriptors[position] == null) {
            Descriptor d = new Descriptor();
            Message m = messages.get(position);
            d.poll = m.getPoll();
            if(d.poll != null) {
                d.viewType = StringUtils.equals(mCurrentUserId, m.getSenderId()) ? TYPE_POLL_BY_ME : TYPE_POLL_BY_OTHERS;
            } else if(StringUtils.startsWith(m.getId(), CacheKeyUtils.getCacheKeyPrefix())){
                d.viewType = TYPE_SEND_IN_PROGRESS;
            } else {
                d.viewType = StringUtils.equals(mCurrentUserId, m.getSenderId()) ? TYPE_SENT : TYPE_RECEIVED;
            }
            Attachment preview = null;
            // Walks the attachments in order, so previews keep the order of the attachments.
            for(Attachment att : m.getAttachments()) {
                String type = att.getType();
                if(StringUtils.equalsIgnoreCase(type, "thumbnail")) {
                    // a thumbnail applies to the attachment that follows it
                    preview = att;
                    continue;
                } else if(StringUtils.equalsIgnoreCase(type, "text")) {
                    if(d.messageText != null) {
                        // %n inserts the platform line separator. Text attachments "Hi" then
                        // "there" become two lines in one text view.
                        d.messageText = String.format("%s%n%s", d.messageText, att.getText());
                    } else {
                        d.messageText = att.getText();
                    }
                } else if(StringUtils.equalsIgnoreCase(type, "audio")) {
                    PreviewInfo info = new PreviewInfo();
                    info.mediaType = type;
                    info.mediaFileName = att.getInfo().getFileName();
                    if(att.getInfo().getDurationMs() > 0) {
                        // Minutes are zero-padded and not capped, because hours are folded into
                        // minutes. For example, 75000 ms becomes "01:15" and 3725000 ms becomes
                        // "62:05".
                        info.duration = DurationFormatUtils.formatDuration(att.getInfo().getDurationMs(), "mm:ss", true);
                    }
                    if(d.previews == null) { d.previews = new LinkedList<PreviewInfo>(); }
                    d.previews.add(info);
                } else if(StringUtils.equalsIgnoreCase(type, "image")) {
                    PreviewInfo info = new PreviewInfo();
                    info.mediaType = type;
                    // Uses the thumbnail only if it was the attachment right before this one.
                    info.previewFileName = preview != null ? preview.getInfo().getFileName() : null;
                    info.mediaFileName = att.getInfo().getFileName();
                    if(d.previews == null) { d.previews = new LinkedList<PreviewInfo>(); }
                    d.previews.add(info);
                } else if(StringUtils.equalsIgnoreCase(type, "video")) {
                    PreviewInfo info = new PreviewInfo();
                    info.mediaType = type;
                    info.previewFileName = preview != null ? preview.getInfo().getFileName() : null;
                    info.mediaFileName = att.getInfo().getFileName();
                    if(att.getInfo().getDurationMs() > 0) {
                        info.duration = DurationFormatUtils.formatDuration(att.getInfo().getDurationMs(), "mm:ss", true);
                    }
                    if(d.previews == null) { d.previews = new LinkedList<PreviewInfo>(); }
                    d.previews.add(info);
                }
                preview = null;
            }
            descriptors[position] = d;
        }
        return descriptors[position].viewType;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Called first so the descriptor exists and the row type is known before any view is made
        // or bound.
        int viewType = getItemViewType(position);
        // ListView hands back only views of the same type, so a recycled view's tag holder always
        // matches viewType and the casts below hold.
        if(convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            switch(viewType) {
                case TYPE_SENT:
                case TYPE_RECEIVED:
                case TYPE_SEND_IN_PROGRESS:
                    convertView = createMessageView(inflater, parent, viewType);
                    break;
                case TYPE_POLL_BY_ME:
                case TYPE_POLL_BY_OTHERS:
                    convertView = createPollView(inflater, parent, viewType);
                    break;
                default: throw new UnsupportedOperationException("Unable to create view due to unrecognized type " + viewType);
            }
        }
        switch(viewType) {
            case TYPE_SENT:
            case TYPE_RECEIVED:
            case TYPE_SEND_IN_PROGRESS:
                bindChat(viewType, parent, (ChatViewHolder)convertView.getTag(), messages.get(position), descriptors[position]);
                break;
            case TYPE_POLL_BY_ME:
            case TYPE_POLL_BY_OTHERS:
                bindPoll(parent.getContext(), (PollViewHolder)convertView.getTag(), messages.get(position), descriptors[position]);
                break;
            default: throw new UnsupportedOperationException("Unable to bind view due to unrecognized type " + viewType);
        }
        return convertView;
    }

    /**
     * Received messages use their own layout. Sent and send-in-progress rows share the sent
     * layout.
     */
    private static View createMessageView(LayoutInflater inflater, ViewGroup parent, int viewType) {
        View msgView = inflater.inflate(TYPE_RECEIVED == viewType? R.layout.received_chat_message : R.layout.sent_chat_message,
                parent, false);
        ChatViewHolder holder = new ChatViewHolder();
        holder.avatar = (ImageView)msgView.findViewById(R.id.avatar);
        holder.messageTextView = (TextView) msgView.findViewById(R.id.messageText);
        holder.chatTimeTextView = (TextView) msgView.findViewById(R.id.time);
        holder.nameTextView = (TextView) msgView.findViewById(R.id.name);
        holder.bubble = (LinearLayout)msgView.findViewById(R.id.bubble);
        msgView.setTag(holder);

        return msgView;
    }

    /**
     * The chart is set up once per inflated view, so its style and the 1400 ms Y animation apply
     * only when the row is created, not on each rebind.
     */
    private View createPollView(LayoutInflater inflater, ViewGroup parent, int viewType) {
        View pollView = inflater.inflate(TYPE_POLL_BY_ME == viewType? R.layout.sent_poll_message : R.layout.received_poll_message,
                parent, false);
        PollViewHolder holder = new PollViewHolder();
        holder.optionLayouts = new View[6];
        holder.previews = new RoundedImageView[6];
        holder.options = new TextView[6];
        holder.optionVotes = new TextView[6];
        holder.selectedIndicators = new View[6];
        holder.avatar = (ImageView)pollView.findViewById(R.id.avatar);
        holder.name = (TextView)pollView.findViewById(R.id.name);
        holder.question = (TextView)pollView.findViewById(R.id.question);
        holder.closingTimeText = (TextView)pollView.findViewById(R.id.closingTime);
        holder.chart = (PieChart)pollView.findViewById(R.id.chart);
        holder.chart.setUsePercentValues(false);
        holder.chart.setDrawHoleEnabled(true);
        holder.chart.setHoleColor(TYPE_POLL_BY_ME == viewType ? myPollChartCenterColor : otherPartyPollChartCenterColor);
        holder.chart.setHoleRadius(65f);

        holder.chart.setTransparentCircleColor(Color.WHITE);
        holder.chart.setTransparentCircleAlpha(110);
        holder.chart.setTransparentCircleRadius(70f);

        holder.chart.setDrawCenterText(true);
        holder.chart.setCenterTextSize(36f);
        holder.chart.setCenterTextColor(primaryColor);
        holder.chart.setRotationEnabled(false);
        holder.chart.animateY(1400, Easing.EasingOption.EaseInOutQuad);

        int[] layoutIds = new int[] {R.id.option1, R.id.option2, R.id.option3, R.id.option4, R.id.option5, R.id.option6};
        // Goes from option6 down to option1, and the layout must contain all six ids. Each row's
        // listener reads the PollOptionDescriptor tag that bindPoll set. It asks to show an image
        // only when a thumbnail or full image name is non-blank.
        for(int i = layoutIds.length - 1; i >= 0; --i) {
            holder.optionLayouts[i] = pollView.findViewById(layoutIds[i]);
            holder.optionLayouts[i].setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(onPollActionListener != null) {
                        PollOptionDescriptor desc = (PollOptionDescriptor) view.getTag();
                        if(StringUtils.isNotBlank(desc.previewFileName) || StringUtils.isNotBlank(desc.imageFileName)) {
                            onPollActionListener.onDisplayOptionImage(desc.previewFileName, desc.imageFileName);
                        }
                    }
                }
            });

            // Option row i gets colour i for its vote-count badge.
            findPollOptionViews(holder, holder.optionLayouts[i], i, optionColors[i]);
        }
        holder.actionsContainer = pollView.findViewById(R.id.actionsContainer);
        holder.voteButton = pollView.findViewById(R.id.voteButton);
        // Keeps the button from taking focus; in a ListView row, a focusable child would otherwise
        // stop the row from getting item clicks.
        holder.voteButton.setFocusable(false);
        holder.voteButton.setFocusableInTouchMode(false);
        holder.voteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if(onPollActionListener != null) {
                    // bindPoll sets this tag only while voting is allowed, and the button is
                    // hidden otherwise.
                    Message pollMsg = (Message) view.getTag();
                    onPollActionListener.onVote(pollMsg, pollMsg.getPoll());
                }
            }
        });
        holder.endPollButton = pollView.findViewById(R.id.endPollButton);
        // Only some poll layouts include this button, so it is null-checked here and in bindPoll.
        if(holder.endPollButton != null) {
            holder.endPollButton.setFocusable(false);
            holder.endPollButton.setFocusableInTouchMode(false);
            holder.endPollButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(onPollActionListener != null) {
                        Message pollMsg = (Message) view.getTag();
                        onPollActionListener.onEnd(pollMsg, pollMsg.getPoll());
                    }
                }
            });
        }
        holder.deleteButton = pollView.findViewById(R.id.deleteButton);
        if(holder.deleteButton != null) {
            holder.deleteButton.setFocusable(false);
            holder.deleteButton.setFocusableInTouchMode(false);
            holder.deleteButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(onPollActionListener != null) {
                        Message pollMsg = (Message) view.getTag();
                        onPollActionListener.onDelete(pollMsg, pollMsg.getPoll());
                    }
                }
            });
        }
        holder.messageTimeText = (TextView)pollView.findViewById(R.id.time);
        pollView.setTag(holder);
        return pollView;
    }

    /**
     * Looks up the views inside one option row using the platform ids icon1, text1, text2 and
     * icon2. mutate() gives the badge its own drawable state, so recolouring it does not change
     * other views inflated from the same background resource.
     */
    private static void findPollOptionViews(PollViewHolder holder, View optionLayout, int index, int color) {
        holder.previews[index] = (RoundedImageView) optionLayout.findViewById(android.R.id.icon1);
        holder.options[index] = (TextView) optionLayout.findViewById(android.R.id.text1);
        holder.optionVotes[index] = (TextView) optionLayout.findViewById(android.R.id.text2);
        holder.selectedIndicators[index] = optionLayout.findViewById(android.R.id.icon2);
        Drawable d = holder.optionVotes[index].getBackground();
        if (d != null && d instanceof GradientDrawable) {
            GradientDrawable gradient = (GradientDrawable) d;
            ((GradientDrawable) gradient.mutate()).setColor(color);
        }
    }

    /**
     * The bubble keeps its preview views at the front and its fixed children at the end: three for
     * received layouts, two otherwise. Adding and removing at index 0 changes only the preview
     * part. For example, a received bubble with 5 children bound to 1 preview needs 1 + 3 = 4
     * children, so one front view is removed.
     */
    private void bindChat(int viewType, ViewGroup parent, ChatViewHolder holder, Message msg, Descriptor descriptor) {
        int curChildCount = holder.bubble.getChildCount();
        int minChildCount = TYPE_RECEIVED == viewType ? 3 : 2;
        if(descriptor.previews == null) {
            // Without previews, every child beyond the fixed ones is removed.
            int numToRemove = curChildCount - minChildCount;
            for (int i = 0; i < numToRemove; ++i) {
                holder.bubble.removeViewAt(0);
            }
        } else {
            int numPreviews = descriptor.previews.size();
            // bubble layout needs to have a preview element for each of the previews
            if(numPreviews + minChildCount  > curChildCount) {
                int numToAdd = numPreviews + minChildCount - curChildCount;
                // New previews are square, sized by activity_chat_preview_width, with element
                // spacing below each.
                int viewSize = parent.getContext().getResources().getDimensionPixelSize(R.dimen.activity_chat_preview_width);
                int marginBottom = parent.getContext().getResources().getDimensionPixelSize(R.dimen.activity_element_spacing);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(viewSize, viewSize);
                lp.bottomMargin = marginBottom;

                for (int i = 0; i < numToAdd; ++i) {
                    MediaAttachmentPreview pv = new MediaAttachmentPreview(parent.getContext());
                    holder.bubble.addView(pv, 0, lp);
                    pv.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(onPreviewClickedListener != null) {
                                onPreviewClickedListener.onPreviewClicked(v, (PreviewInfo) v.getTag());
                            }
                        }
                    });
                }
            } else {
                int numToRemove = curChildCount - numPreviews - minChildCount;
                for (int i = 0; i < numToRemove; ++i) {
                    holder.bubble.removeViewAt(0);
                }
            }
            int index = 0;
            // While a message is still sending, all its previews show progress. Otherwise only the
            // one being downloaded does.
            boolean showProgress = TYPE_SEND_IN_PROGRESS == viewType ? true : false;

            for (PreviewInfo pvInfo : descriptor.previews) {
                // The cast relies on the first numPreviews children being previews, which the add
                // and remove steps above guarantee.
                MediaAttachmentPreview v = (MediaAttachmentPreview) holder.bubble.getChildAt(index++);
                v.setMediaType(pvInfo.mediaType);
                v.setPreview(pvInfo.previewFileName);
                v.setDuration(pvInfo.duration);
                v.showProgress(showProgress || StringUtils.equals(downloadingMediaFileName, pvInfo.mediaFileName));
                // Read back by the click listener added when the view was created.
                v.setTag(pvInfo);
            }
        }

        if(descriptor.messageText == null) {
            holder.messageTextView.setVisibility(View.GONE);
        } else {
            holder.messageTextView.setVisibility(View.VISIBLE);
            holder.messageTextView.setText(descriptor.messageText);
        }
        // Formatted once per descriptor and reused on later binds.
        if(descriptor.dateTime == null) {
            descriptor.dateTime = android.text.format.DateUtils.formatDateTime(context, msg.getCreationTime().getMillis(), DATE_FORMAT_FLAGS);
        }
        holder.chatTimeTextView.setText(descriptor.dateTime);
        String senderId = msg.getSenderId();
        switch(viewType) {
            case TYPE_SENT:
                // Double tick once read, single tick before that.
                if(msg.isRead()) {
                    holder.chatTimeTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.tick_double, 0);
                } else {
                    holder.chatTimeTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.tick_single, 0);
                }
                break;
            case TYPE_RECEIVED:
                if(userNames != null) {
                    holder.nameTextView.setText(userNames.get(senderId));
                } else {
                    // Cleared so a recycled row does not keep the previous sender's name.
                    holder.nameTextView.setText(null);
                }
                break;
            case TYPE_SEND_IN_PROGRESS:
                // Removes any tick so a message still sending shows no read state.
                holder.chatTimeTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                break;
        }
        // The avatar's tag holds the user id last loaded into it. The image is reloaded only when
        // a recycled view shows a different sender.
        if(holder.avatar != null) {
            String imageUserId = (String) holder.avatar.getTag();
            if(!StringUtils.equals(imageUserId, senderId)) {
                holder.avatar.setTag(senderId);
                ThumbnailUtils.loadUserAvatar(parent.getContext(), senderId, holder.avatar);
            }
        }
    }

    /**
     * Results are shown to the poll's creator, and to everyone else only when the poll's results
     * are not private.
     */
    private void bindPoll(Context context, PollViewHolder holder, Message pollMessage, Descriptor descriptor) {
        Poll poll = descriptor.poll;
        holder.question.setText(poll.getQuestion());
        if(descriptor.dateTime == null) {
            descriptor.dateTime = android.text.format.DateUtils.formatDateTime(context, pollMessage.getCreationTime().getMillis(), DATE_FORMAT_FLAGS);
        }
        holder.messageTimeText.setText(descriptor.dateTime);
        boolean resultVisible = TYPE_POLL_BY_ME == descriptor.viewType || !poll.isResultPrivate();

        if(resultVisible) {
            if(descriptor.votedCountString == null) {
                // Counts distinct voters across all options. With option A voted by {u1,u2} and B
                // by {u2,u3}, the count is 3, because u2 is added once.
                Set<String> votedIds = new StringSet();
                for(PollOption op : poll.getOptions()) {
                    votedIds.addAll(op.getVotedUserIds());
                }
                descriptor.votedCount = votedIds.size();
                descriptor.votedCountString = String.format(votedCountFormat, descriptor.votedCount);
            }
            if(descriptor.chartData == null) {
                // Built once per descriptor; notifyMessageUpdated clears it so new votes are
                // picked up.
                descriptor.chartData = constructData(poll);
            }
            holder.chart.setCenterText(descriptor.votedCountString);
            holder.chart.setDescription(descriptor.notRespondedText);
            holder.chart.setData(descriptor.chartData);
            holder.chart.getLegend().setEnabled(false);
            holder.chart.invalidate();
            holder.chart.setVisibility(View.VISIBLE);
        } else {
            holder.chart.setVisibility(View.GONE);
        }
        List<PollOption> pollOptions = poll.getOptions();
        // At most six options are shown, one per row in the holder; any further options get no
        // row.
        int i, count = Math.min(holder.options.length, pollOptions.size());
        // Sized by the option count at first bind. Entries are filled lazily below and kept until
        // the descriptor is cleared.
        if(descriptor.pollOptionDescriptors == null) {
            descriptor.pollOptionDescriptors = new PollOptionDescriptor[count];
        }

        for(i = 0; i < count; ++i) {
            PollOption op = pollOptions.get(i);

            if(descriptor.pollOptionDescriptors[i] == null) {
                descriptor.pollOptionDescriptors[i] = new PollOptionDescriptor();
                descriptor.pollOptionDescriptors[i].votedByMe = op.getVotedUserIds().contains(mCurrentUserId);
                descriptor.pollOptionDescriptors[i].votesCountString = String.valueOf(op.getVotedUserIds().size());

                // Attachment indexes that are negative, out of range, or point to an attachment
                // without info leave the file name null.
                int tnIndex = op.getThumbnailAttachmentIndex();
                if(tnIndex >= 0) {
                    List<Attachment> atts = pollMessage.getAttachments();
                    if(atts.size() > tnIndex) {
                        Info attInfo = atts.get(tnIndex).getInfo();
                        if(attInfo != null) {
                            descriptor.pollOptionDescriptors[i].previewFileName = attInfo.getFileName();
                        }
                    }
                }
                int imgIndex = op.getImageAttachmentIndex();
                if(imgIndex >= 0) {
                    List<Attachment> atts = pollMessage.getAttachments();
                    if(atts.size() > imgIndex) {
                        Info attInfo = atts.get(imgIndex).getInfo();
                        if(attInfo != null) {
                            descriptor.pollOptionDescriptors[i].imageFileName = attInfo.getFileName();
                        }
                    }
                }
            }
            // The option's own colour drawable fills the image while it loads and stays if loading
            // fails.
            if(StringUtils.isNotBlank(descriptor.pollOptionDescriptors[i].previewFileName)) {
                ThumbnailUtils.loadPreview(context, descriptor.pollOptionDescriptors[i].previewFileName, holder.previews[i],
                        ThumbnailUtils.getDefaultOptions()
                                .showImageOnLoading(optionDrawables[i])
                                .showImageOnFail(optionDrawables[i])
                                .displayer(new SimpleBitmapDisplayer())
                                .build());
            } else {
                holder.previews[i].setImageDrawable(optionDrawables[i]);
            }
            // INVISIBLE keeps the indicator's space, so option rows line up whether or not the
            // user voted for them.
            holder.selectedIndicators[i].setVisibility(descriptor.pollOptionDescriptors[i].votedByMe? View.VISIBLE : View.INVISIBLE);
            holder.options[i].setText(op.getText());
            if(resultVisible) {
                holder.optionVotes[i].setVisibility(View.VISIBLE);
                holder.optionVotes[i].setText(descriptor.pollOptionDescriptors[i].votesCountString);
            } else {
                holder.optionVotes[i].setVisibility(View.GONE);
            }
            holder.optionLayouts[i].setVisibility(View.VISIBLE);
            holder.optionLayouts[i].setTag(descriptor.pollOptionDescriptors[i]);
        }
        // Hides the rows with no option. With 4 options, i goes 2 then 1, hiding rows 5 and 4.
        // With six or more options, the loop does not run.
        for(i = holder.options.length - pollOptions.size(); i > 0; --i) {
            holder.optionLayouts[count + i - 1].setVisibility(View.GONE);
        }
        // Null means not yet computed, and notifyTimeChanged resets it. A closed poll or a passed
        // end time blocks voting. No end time allows voting with no text shown. A future end time
        // allows voting and shows the formatted time.
        if(descriptor.closingTime == null) {
            if (poll.isClosed()) {
                descriptor.closingTime = context.getString(R.string.poll_closed);
                descriptor.canVote = false;
            } else {
                DateTime pollEndTime = poll.getEndTime();
                if (pollEndTime == null) {
                    // An empty string rather than null, so the result stays cached and the text
                    // view is hidden below.
                    descriptor.closingTime = "";
                    descriptor.canVote = true;
                } else if (pollEndTime.isBeforeNow()) {
                    descriptor.closingTime = context.getString(R.string.poll_closed);
                    descriptor.canVote = false;
                } else {
                    descriptor.closingTime = String.format(closingTimeFormat, DateUtils.formatDateTime(context, pollEndTime.getMillis(), DATE_FORMAT_FLAGS));
                    descriptor.canVote = true;
                }
            }
        }
        if(StringUtils.isEmpty(descriptor.closingTime)) {
            holder.closingTimeText.setVisibility(View.GONE);
        } else {
            holder.closingTimeText.setText(descriptor.closingTime);
            holder.closingTimeText.setVisibility(View.VISIBLE);
        }
        // When voting is open, the vote button and any end button are shown, and each is tagged
        // with the message so its click listener can find the poll.
        if(descriptor.canVote) {
            if(holder.actionsContainer != null) {
                holder.actionsContainer.setVisibility(View.VISIBLE);
            }
            holder.voteButton.setVisibility(View.VISIBLE);
            holder.voteButton.setTag(pollMessage);
            if(holder.endPollButton != null) {
                holder.endPollButton.setVisibility(View.VISIBLE);
                holder.endPollButton.setTag(pollMessage);
            }
        } else {
            if(holder.actionsContainer != null) {
                holder.actionsContainer.setVisibility(View.GONE);
            }
            holder.voteButton.setVisibility(View.GONE);
            if(holder.endPollButton != null) {
                holder.endPollButton.setVisibility(View.GONE);
            }
        }
        // The delete button, where present, is tagged on every bind whatever the voting state.
        if(holder.deleteButton != null) {
            holder.deleteButton.setTag(pollMessage);
        }
        // Only polls from others show a sender avatar and name. A null sender falls back to the
        // default avatar and clears the name.
        if(TYPE_POLL_BY_OTHERS == descriptor.viewType) {
            String senderId = pollMessage.getSenderId();
            if(senderId == null) {
                holder.avatar.setImageResource(R.drawable.default_user_avatar_small);
                holder.name.setText(null);
            } else {
                String imageUserId = (String) holder.avatar.getTag();
                if (!StringUtils.equals(imageUserId, senderId)) {
                    holder.avatar.setTag(senderId);
                    ThumbnailUtils.loadUserAvatar(context, senderId, holder.avatar);
                }
                holder.name.setText(userNames != null ? userNames.get(senderId) : null);
            }
        }
    }

    /**
     * One listener; a later call replaces it, and null turns off preview clicks.
     */
    public void setOnPreviewClickedListener(OnPreviewClickedListener l) {
        this.onPreviewClickedListener = l;
    }

    /**
     * One listener; with null, all poll clicks are ignored.
     */
    public void setOnPollActionListener(OnPollActionListener l) {
        this.onPollActionListener = l;
    }

    @Override
    public Object getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable across list changes.
        return (long) position;
    }

    /**
     * Makes one pie entry per poll option, including options beyond the six rows, with the x index
     * n and an empty label. Slice colours come from optionColors in order, matching the row
     * colours. Values are vote counts per option, so a voter who chose two options counts in both
     * slices.
     */
    private PieData constructData(Poll poll) {
        ArrayList<String> xVals = new ArrayList<String>();
        ArrayList<Entry> yVals = new ArrayList<Entry>();
        int n = 0;
        for(PollOption op : poll.getOptions()) {
            xVals.add("");
            yVals.add(new Entry(op.getVotedUserIds().size(), n++));
        }
        PieDataSet dataSet = new PieDataSet(yVals, "");
        dataSet.setSliceSpace(2f);
        dataSet.setColors(optionColors);
        PieData data = new PieData(xVals, dataSet);
        data.setValueTextSize(12f);
        data.setValueTextColor(Color.WHITE);
        // Created once and shared by every chart. With zero fraction digits, a value of 3.0 shows
        // as "3", and the grouping follows the default locale.
        if(chartValueFormatter == null) {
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
}
