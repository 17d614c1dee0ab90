/*
 * Builds agenda rows for a flight's events, adding team names and final scores to each row.
 * onNewDataSet runs after the superclass has taken the new events. It parses each event's
 * iCalendar definition for the score statistics and caches them, with the team names, in
 * gameEvents keyed by event id. getView then reads that cache and the inherited headers and
 * startTimes arrays to fill a new or recycled row. getView looks up every row's id in gameEvents,
 * so onNewDataSet must have run for the current data before the list draws.
 */
package com.valrenex.gps.calendar.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.valrenex.gps.calendar.gamestats.GameStatsCompat;
import com.valrenex.gps.library.R;
import com.valrenex.tokknox.calendar.model.EventImpl;
import com.valrenex.tokknox.calendar.robospice.model.EventsList;
import com.valrenex.tokknox.calendar.utils.ICalendarHelper;

import java.util.HashMap;
import java.util.Map;

import net.fortuna.ical4j.model.Calendar;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTimeZone;
import org.json.JSONObject;

/**
 * Adapter that lists a flight's events.
 * <p/>
 * Games display the final scores, if any are found in the iCalendar
 */
public class FlightAgendaAdapter extends AgendaAdapter {

    /**
     * Team names and scores keyed by event id, created lazily on the first non-empty data set.
     * Entries are reused and overwritten by id, and the map is emptied only when a null or empty
     * set arrives.
     */
    private Map<String, GameInfo> gameEvents;

    public FlightAgendaAdapter(DateTimeZone timezone) {
        super(timezone);
    }

    @Override
    protected void onNewDataSet(EventsList events) {
        super.onNewDataSet(events);

        // With nothing to show, the cached game info is dropped so no row can read data left over
        // from an earlier set.
        if (events == null || events.size() == 0) {
            // Remove all references to old data
            if (gameEvents != null) {
                gameEvents.clear();
            }
            return;
        }

        // Iterates the inherited allEvents field, not the events argument. Every event gets an
        // entry, game or not, so getView finds one for each event listed here.
        for (EventImpl event : allEvents) {
            String eventId = event.getId();

            if (gameEvents == null) {
                gameEvents = new HashMap<String, GameInfo>();
            }

            GameInfo gameInfo = gameEvents.get(eventId);
            if (gameInfo == null) {
                gameInfo = new GameInfo();
                gameEvents.put(eventId, gameInfo);
            }

            // Read out the score from the event, if available
            int scoreA = -1;
            // -1 marks a missing or unparsable score. A blank string, or one that Integer.parseInt
            // rejects, leaves it at -1 after the stack trace is printed. Example: home "3" and
            // away "" give scoreA 3 and scoreB -1.
            int scoreB = -1;
            Calendar iCal = ICalendarHelper.parse(event.getICalDefinition());
            // When the definition cannot be parsed, both scores stay -1, but the team names are
            // still taken from the event extras below.
            if (iCal != null) {
                JSONObject gameStats = GameStatsCompat.getStatistics(iCal);
                String scoreAStr = gameStats.optString("Final Score Home Team", null);
                String scoreBStr = gameStats.optString("Final Score Away Team", null);

                if (StringUtils.isNotBlank(scoreAStr)) {
                    try {
                        scoreA = Integer.parseInt(scoreAStr);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (StringUtils.isNotBlank(scoreBStr)) {
                    try {
                        scoreB = Integer.parseInt(scoreBStr);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // Names come from the event's X- extras and may be null; getView then shows the
            // missing-info string instead.
            gameInfo.teamAName = (String)event.getExtra("X-PGN-HOMETEAM");
            gameInfo.teamBName = (String)event.getExtra("X-PGN-AWAYTEAM");
            gameInfo.teamAScore = scoreA;
            gameInfo.teamBScore = scoreB;
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_flight_agenda_item, parent, false);
            ViewHolder holder = new ViewHolder();
            holder.header = (TextView) convertView.findViewById(R.id.header);
            holder.startTime = (TextView) convertView.findViewById(R.id.startTime);
            holder.location = (TextView) convertView.findViewById(R.id.location);
            holder.summary = (TextView) convertView.findViewById(R.id.title);
            holder.teamAName = (TextView) convertView.findViewById(R.id.teamAName);
            holder.teamBName = (TextView) convertView.findViewById(R.id.teamBName);
            holder.teamAScore = (TextView) convertView.findViewById(R.id.teamAScore);
            holder.teamBScore = (TextView) convertView.findViewById(R.id.teamBScore);
            holder.scoreSeparator = convertView.findViewById(R.id.scoreSeparator);

            View moreButton = convertView.findViewById(R.id.moreIndicator);
            // The button is made unfocusable so the list row as a whole still receives item clicks
            // and focus.
            moreButton.setFocusable(false);
            moreButton.setFocusableInTouchMode(false);

            // The click listener is attached only if an options listener is registered when the
            // row is first inflated. Otherwise the button is hidden but keeps its space, and
            // recycled rows keep whichever state they were built with.
            if (onItemOptionsListener != null) {
                final AbsListView absListView = (AbsListView) parent;
                moreButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        int headerCount = 0;

                        // getPositionForView counts header views, so the header count is
                        // subtracted to get the adapter index. With one header, a tap at list
                        // position 3 reports item 2.
                        int viewPos = absListView.getPositionForView(v);

                        // Compensate for any header views so the position matches the adapter item
                        if (absListView instanceof ListView) {
                            headerCount = ((ListView) absListView).getHeaderViewsCount();
                        }

                        // INVALID_POSITION, returned when the view is not inside a visible row, is
                        // ignored.
                        if (AdapterView.INVALID_POSITION != viewPos) {
                            onItemOptionsListener.onItemOptions(viewPos - headerCount, v);
                        }
                    }

                });
            }
            else {
                moreButton.setVisibility(View.INVISIBLE);
            }

            convertView.setTag(holder);
        }

        EventImpl event = (EventImpl)getItem(position);
        ViewHolder holder = (ViewHolder)convertView.getTag();
        // A null header hides the header view with GONE, so only rows with header text take up
        // header space.
        if (headers[position] != null) {
            holder.header.setText(headers[position]);
            holder.header.setVisibility(View.VISIBLE);
        }
        else {
            holder.header.setVisibility(View.GONE);
        }

        // Start times are formatted once per position and cached in the inherited startTimes
        // array, so later binds of that position reuse the string.
        if (startTimes[position] == null) {
            startTimes[position] = startTimeFormatter.print(event.getStartTime().getTimeInMillis());
        }
        holder.startTime.setText(startTimes[position]);
        holder.summary.setText(event.getSummary());
        holder.location.setText(event.getLocation());

        GameInfo gameInfo = gameEvents.get(event.getId());
        if (gameInfo.teamAName == null) {
            holder.teamAName.setText(R.string.general_info_missing);
        }
        else {
            holder.teamAName.setText(gameInfo.teamAName);
        }
        if (gameInfo.teamBName == null) {
            holder.teamBName.setText(R.string.general_info_missing);
        }
        else {
            holder.teamBName.setText(gameInfo.teamBName);
        }
        // Scores appear only when both are known. If either is -1, both numbers and the separator
        // are made INVISIBLE rather than GONE, so rows with and without scores keep the same
        // layout.
        if (gameInfo.teamAScore >= 0 && gameInfo.teamBScore >= 0) {
            holder.teamAScore.setText(Integer.toString(gameInfo.teamAScore));
            holder.teamAScore.setVisibility(View.VISIBLE);
            holder.teamBScore.setText(Integer.toString(gameInfo.teamBScore));
            holder.teamBScore.setVisibility(View.VISIBLE);
            holder.scoreSeparator.setVisibility(View.VISIBLE);
        }
        else {
            holder.teamAScore.setVisibility(View.INVISIBLE);
            holder.teamBScore.setVisibility(View.INVISIBLE);
            holder.scoreSeparator.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    /**
     * Holds the row's child views so a recycled row skips findViewById; it is stored as the row's
     * tag.
     */
    private static class ViewHolder {

        public TextView header;
        public TextView startTime;
        public TextView location;
        public TextView summary;
        public TextView teamAName;
        public TextView teamBName;
        public TextView teamAScore;
        public TextView teamBScore;
        public View scoreSeparator;

    }

    /**
     * Scores hold -1 when unknown.
     */
    private static class GameInfo {
        public String teamAName;
        public String teamBName;
        public int teamAScore;
        public int teamBScore;
    }
}
