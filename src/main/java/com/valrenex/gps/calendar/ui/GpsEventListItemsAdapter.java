/*
 * Lists events as rows with month, day, year, start time, title and location, using a second row
 * layout for game events that adds two teams or a single opponent. onNewDataSet sorts the new
 * events by category into gameEvents, keyed by id. getItemViewType uses that map to pick the
 * layout, and getView inflates or reuses the matching row and fills it from filteredEvents. Home
 * and away games put the session's organisation name on the matching side; tournaments take both
 * teams from the event's extras.
 */
package com.valrenex.gps.calendar.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.valrenex.gps.library.R;
import com.valrenex.tokknox.calendar.model.EventImpl;
import com.valrenex.tokknox.calendar.robospice.model.EventsList;
import com.valrenex.tokknox.users.model.Session;

import java.text.DateFormat;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Adapter that lists event rows, showing the teams for game events.
 */
public class GpsEventListItemsAdapter extends BaseEventsAdapter {

    /**
     * Created lazily in getView; the time format comes from the parent's context, so it follows
     * the device's 12/24-hour setting.
     */
    private DateFormat startTimeFormat;
    private DateTimeFormatter monthNameFormatter;
    private Map<String, GameInfo> gameEvents;
    /**
     * Read once at construction, so a later change of the session's organisation is not picked up
     * by this adapter.
     */
    private String myTeamName;

    public GpsEventListItemsAdapter() {
        super();
        myTeamName = Session.getCurrent().getOrgName();
    }

    @Override
    protected void onNewDataSet(EventsList events) {
        super.onNewDataSet(events);

        // Cache any game events as metadata
        if (gameEvents != null) {
            // Cleared on every new data set, so ids from earlier sets never count as game rows.
            gameEvents.clear();
        }

        // With no events, the map stays empty or uncreated and every row uses the plain layout.
        if (allEvents == null || allEvents.size() <= 0) {
            return;
        }

        for (EventImpl event : allEvents) {
            String category = event.getCategory();
            // Categories compare case-insensitively, so "home game" counts; any other category
            // keeps the plain layout.
            if (!"Tournament".equalsIgnoreCase(category)
                    && !"Home Game".equalsIgnoreCase(category)
                    && !"Away Game".equalsIgnoreCase(category)) {
                // Only support game events
                continue;
            }

            String eventId = event.getId();
            if (gameEvents == null) {
                gameEvents = new HashMap<String, GameInfo>();
            }

            GameInfo gameInfo = new GameInfo();

            // Tournaments take both teams from extras, plus the opposing-team extra that getView
            // shows when both team names are null.
            if ("Tournament".equalsIgnoreCase(category)) {
                gameInfo.teamAName = (String)event.getExtra("X-PGN-HOMETEAM");
                gameInfo.teamBName = (String)event.getExtra("X-PGN-AWAYTEAM");
                gameInfo.opposingTeam = (String)event.getExtra("X-PGN-OPPOSINGTEAM");
            }
            else {
                // In a home game the session's team is team A and the opponent team B; an away
                // game swaps them.
                if ("Home Game".equalsIgnoreCase(category)) {
                    // Home game
                    gameInfo.teamAName = myTeamName;
                    gameInfo.teamBName = (String)event.getExtra("X-PGN-OPPOSINGTEAM");
                }
                else {
                    // Away game
                    gameInfo.teamAName = (String)event.getExtra("X-PGN-OPPOSINGTEAM");
                    gameInfo.teamBName = myTeamName;
                }
            }

            gameEvents.put(eventId, gameInfo);
        }
    }

    @Override
    public int getViewTypeCount() {
        // Two row layouts: 0 plain and 1 game. getItemViewType stays within 0..1, so ListView only
        // hands getView a convertView of the same type, which keeps the holder casts below valid.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Reads filteredEvents, the same list getView binds, so the type matches the event shown
        // at that position.
        return gameEvents == null ? 0 : gameEvents.containsKey(filteredEvents.get(position).getId()) ? 1 : 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        int viewType = getItemViewType(position);

        if (startTimeFormat == null) {
            startTimeFormat = android.text.format.DateFormat.getTimeFormat(parent.getContext());
        }

        if (monthNameFormatter == null) {
            monthNameFormatter = DateTimeFormat.forPattern("MMM");
        }

        // Get right format of view
        if (viewType == 0) {
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_events_list_item, parent, false);
                ViewHolder holder = new ViewHolder();
                initViewHolder((AbsListView) parent, convertView, holder);
                convertView.setTag(holder);
            }
        }
        else if (1 == viewType) {
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_events_list_item_game, parent, false);
                GameViewHolder holder = new GameViewHolder();
                initViewHolder((AbsListView) parent, convertView, holder);
                holder.teamALabel = (TextView) convertView.findViewById(R.id.teamALabel);
                holder.teamAName = (TextView) convertView.findViewById(R.id.teamAName);
                holder.teamBLabel = (TextView) convertView.findViewById(R.id.teamBLabel);
                holder.teamBName = (TextView) convertView.findViewById(R.id.teamBName);
                holder.teamBView = convertView.findViewById(R.id.teamB);
                convertView.setTag(holder);
            }
        }
        else {
            throw new UnsupportedOperationException("Unknown view type of " + viewType);
        }

        // GameViewHolder extends ViewHolder, so this cast works for either layout and the shared
        // fields are filled the same way.
        ViewHolder holder = (ViewHolder)convertView.getTag();

        // Display standard info from view
        EventImpl event = filteredEvents.get(position);
        holder.titleText.setText(event.getSummary());
        DateTime startTime = new DateTime(event.getStartTime().getTimeInMillis());
        holder.startTimeText.setText(startTimeFormat.format(startTime.toDate()));
        // Month, day and year views are null-checked because findViewById returns null when a
        // layout lacks that id.
        if (holder.monthText != null) {
            holder.monthText.setText(monthNameFormatter.print(startTime));
            // OR-ing with 0xff000000 forces full opacity: a color of 0x00336699 becomes
            // 0xff336699.
            holder.monthText.setBackgroundColor(event.getColor() | 0xff000000);
        }
        if (holder.dayText != null) {
            holder.dayText.setText(Integer.toString(startTime.getDayOfMonth()));
        }
        if (holder.yearText != null) {
            holder.yearText.setText(Integer.toString(startTime.getYear()));
        }

        String location = event.getLocation();
        // A blank location hides the view with GONE, so the row collapses around it.
        if (StringUtils.isBlank(location)) {
            holder.locationText.setVisibility(View.GONE);
        }
        else {
            holder.locationText.setVisibility(View.VISIBLE);
            holder.locationText.setText(location);
        }

        // Display team based on event category type
        if (1 == viewType) {
            GameViewHolder gameViewHolder = (GameViewHolder)holder;
            GameInfo gameInfo = gameEvents.get(event.getId());
            // When both names are missing, the row switches to the single-opponent form: team B's
            // label and view are hidden, and team A shows the opponent label with opposingTeam,
            // which only tournaments set.
            if (gameInfo.teamAName == null && gameInfo.teamBName == null) {
                // No home/away teams, display single opponent
                gameViewHolder.teamBLabel.setVisibility(View.GONE);
                gameViewHolder.teamBView.setVisibility(View.GONE);
                gameViewHolder.teamALabel.setText(R.string.fragment_event_list_item_opponent_label);
                gameViewHolder.teamAName.setText(gameInfo.opposingTeam);
            }
            else {
                // Normal display
                gameViewHolder.teamBLabel.setVisibility(View.VISIBLE);
                gameViewHolder.teamBView.setVisibility(View.VISIBLE);
                gameViewHolder.teamALabel.setText(R.string.fragment_event_list_item_teamA_label);

                if (gameInfo.teamAName == null) {
                    gameViewHolder.teamAName.setText(R.string.general_info_missing);
                }
                else {
                    gameViewHolder.teamAName.setText(gameInfo.teamAName);
                }
                if (gameInfo.teamBName == null) {
                    gameViewHolder.teamBName.setText(R.string.general_info_missing);
                }
                else {
                    gameViewHolder.teamBName.setText(gameInfo.teamBName);
                }
            }
        }

        return convertView;
    }

    /**
     * Setup shared by both layouts. The options listener is wired only if one is registered when
     * the row is first inflated; otherwise the button is hidden but keeps its space.
     */
    private void initViewHolder(final AbsListView parent, View convertView, ViewHolder holder) {
        holder.monthText = (TextView)convertView.findViewById(R.id.month);
        holder.dayText = (TextView)convertView.findViewById(R.id.day);
        holder.yearText = (TextView)convertView.findViewById(R.id.year);
        holder.startTimeText = (TextView)convertView.findViewById(R.id.startTime);
        holder.titleText = (TextView)convertView.findViewById(R.id.title);
        holder.locationText = (TextView)convertView.findViewById(R.id.location);
        holder.moreButton = (ImageButton)convertView.findViewById(R.id.moreIndicator);
        holder.moreButton.setFocusable(false);
        holder.moreButton.setFocusableInTouchMode(false);

        if (onItemOptionsListener != null) {
            holder.moreButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The position from getPositionForView is passed on as is, with no header
                    // adjustment, and INVALID_POSITION is ignored.
                    int viewPos = parent.getPositionForView(v);
                    if (AdapterView.INVALID_POSITION != viewPos) {
                        onItemOptionsListener.onItemOptions(viewPos, v);
                    }
                }

            });
        }
        else {
            holder.moreButton.setVisibility(View.INVISIBLE);
        }
    }

    private static class ViewHolder {
        public TextView monthText;
        public TextView dayText;
        public TextView yearText;
        public TextView startTimeText;
        public TextView titleText;
        public TextView locationText;
        public ImageButton moreButton;
    }

    /**
     * Team names may be null; opposingTeam is shown only when both are null.
     */
    private static class GameInfo {
        public String teamAName;
        public String teamBName;
        public String opposingTeam;
    }

    private static class GameViewHolder extends ViewHolder {
        public TextView teamALabel;
        public TextView teamAName;
        public TextView teamBLabel;
        public TextView teamBName;
        public View teamBView;
    }

}
