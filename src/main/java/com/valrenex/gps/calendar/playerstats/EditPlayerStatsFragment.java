/*
 * Shows a player's stats as a JSON object in views laid out by a named template, and lets the user
 * edit them. newInstance packs the player ID, template name and optional stats into arguments, and
 * onCreate reads them back (or saved state) and builds the listeners for the two data sources.
 * onViewCreated requests the template. onStart starts both sources and, unless the flag is already
 * known, requests the signed-in organization to decide whether copy buttons appear. A loaded
 * template is turned into section cards, and the Done menu item validates, merges the entered
 * values into the stats and hands them to the hosting activity through EditEventsListener.
 */
package com.valrenex.gps.calendar.playerstats;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.valrenex.gps.calendar.model.stats.Row;
import com.valrenex.gps.calendar.model.stats.Section;
import com.valrenex.gps.calendar.model.stats.Template;
import com.valrenex.gps.calendar.model.stats.TemplatesSource;
import com.valrenex.gps.calendar.robospice.model.SpiceTemplatesSource;
import com.valrenex.gps.calendar.ui.FormulaView;
import com.valrenex.gps.calendar.ui.RowsGroup;
import com.valrenex.gps.calendar.ui.StatsCollector;
import com.valrenex.gps.calendar.ui.StatsInput;
import com.valrenex.gps.calendar.ui.StatsUIBuilder;
import com.valrenex.gps.library.R;
import com.valrenex.tokknox.users.model.OrgInfoSource;
import com.valrenex.tokknox.users.model.Organization;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.users.robospice.model.SpiceOrgInfoSource;
import com.valrenex.tokknox.utils.TokKnoxLog;

import java.util.Iterator;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class EditPlayerStatsFragment extends Fragment {

    /**
     * These keys are written both to the arguments and to saved instance state, so onCreate reads
     * either bundle the same way.
     */
    private static final String ARGS_KEY_STATS_STR = "EditPlayerStatsFrag.stats";
    private static final String ARGS_KEY_TEMPLATE_NAME = "EditPlayerStatsFrag.templateName";

    private static final String STATE_KEY_SHOW_COPY_BUTTONS = "StateKey.showCopyButtons";
    private static final String TAG = "EditPlayerStatsFrag";

    private ViewGroup content;
    private TextView errorMessage;
    private String playerId;
    private JSONObject stats;
    private EditEventsListener listener;
    /**
     * Three states: null means the organization has not been read yet, so onStart requests it and
     * the buttons stay hidden; TRUE shows them; FALSE hides them.
     */
    private Boolean showCopyButtons;

    private ViewGroup statsContainer;
    private ViewSwitcher viewSwitcher;
    /**
     * Starts false; only toggleEditMode(true) sets it. onPrepareOptionsMenu shows Edit while it is
     * false and Done while it is true. It is not saved in instance state.
     */
    private boolean showDoneMenuOption;
    private String templateName;
    private TemplatesSource templatesSource;
    private OrgInfoSource orgInfoSource;
    private TemplatesSource.TemplatesSourceListener templatesSourceListener;
    private OrgInfoSource.OrgInfoSourceListener orgInfoSourceListener;

    /**
     * Throws on a null player ID or template name. Stats travel as a JSON string because a Bundle
     * cannot hold a JSONObject. Null stats are left out, and onCreate then substitutes an empty
     * object.
     */
    public static EditPlayerStatsFragment newInstance(String playerId, JSONObject stats, String templateName) {
        if (playerId == null) {
            throw new IllegalArgumentException("Must supply the ID of the player");
        }
        if (templateName == null) {
            throw new IllegalArgumentException("Must supply the name of the template");
        }

        Bundle args = new Bundle();
        args.putString("FragArgKeys.UserId", playerId);
        args.putString(ARGS_KEY_TEMPLATE_NAME, templateName);
        if (stats != null) {
            args.putString(ARGS_KEY_STATS_STR, stats.toString());
        }

        EditPlayerStatsFragment frag = new EditPlayerStatsFragment();
        frag.setArguments(args);

        return frag;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Throws ClassCastException if the host activity does not implement EditEventsListener, so
        // every listener call later in this class can assume it is set.
        listener = (EditEventsListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        String statsStr = null;
        // Saved state wins over the arguments, so after recreation the stats are the last merged
        // values written by onSaveInstanceState rather than the originals.
        if (null == savedInstanceState) {
            Bundle args = getArguments();
            if (args != null) {
                playerId = args.getString("FragArgKeys.UserId");
                statsStr = args.getString(ARGS_KEY_STATS_STR);
                templateName = args.getString(ARGS_KEY_TEMPLATE_NAME);
            }

        }
        else {
            playerId = savedInstanceState.getString("FragArgKeys.UserId");
            statsStr = savedInstanceState.getString(ARGS_KEY_STATS_STR);
            templateName = savedInstanceState.getString(ARGS_KEY_TEMPLATE_NAME);

            if (savedInstanceState.containsKey(STATE_KEY_SHOW_COPY_BUTTONS)) {
                showCopyButtons = savedInstanceState.getBoolean(STATE_KEY_SHOW_COPY_BUTTONS);
            }
        }

        // These checks also catch a fragment that was created without newInstance.
        if (playerId == null) {
            throw new IllegalArgumentException("Missing player ID from fragment arguments or saved instance state");
        }
        if (templateName == null) {
            throw new IllegalArgumentException("Missing template name from fragment arguments or saved instance state");
        }

        // If parsing fails, the warning is logged and stats stays null, so the next block replaces
        // it with an empty object; from here on stats is never null.
        if (statsStr != null) {
            try {
                stats = new JSONObject(statsStr);
            } catch (JSONException e) {
                e.printStackTrace();
                TokKnoxLog.w(TAG, "Supplied player stats is not a JSON object!");
            }
        }
        if (stats == null) {
            try {
                stats = new JSONObject("{}");
            } catch (JSONException e) {}
        }

        orgInfoSource = new SpiceOrgInfoSource(getActivity());
        // A missing data object, or an organization that is not found, leaves showCopyButtons
        // null, so the organization is requested again on the next onStart.
        orgInfoSourceListener = new OrgInfoSource.SimpleOrgInfoSourceListener() {
            @Override
            public void onOrganizationLoaded(OrgInfoSource source, Organization org) {
                Organization.Data data = org.getData();
                if (data == null) {
                    TokKnoxLog.i(TAG, "Org data not defined by org with ID %s. Copy buttons will be hidden.", org.getId());
                }
                else {
                    // The comparison ignores case and tolerates null: "Generic" gives true,
                    // "soccer" gives false, and a null sportsType gives false.
                    showCopyButtons = StringUtils.equalsIgnoreCase("generic", data.sportsType);
                    // Does nothing while the fragment has no view yet.
                    updateSetCopyButtonsVisibility();
                }
            }

            @Override
            public void onOrganizationNotFound(OrgInfoSource source, String id) {
                TokKnoxLog.e(TAG, "Currently signed in org with ID %s not found!", id);
            }
        };

        templatesSource = new SpiceTemplatesSource();
        templatesSourceListener = new TemplatesSource.TemplatesSourceListener() {
            @Override
            public void onTemplateNotFound(TemplatesSource source, String name) {
                TokKnoxLog.e(TAG, "Statistics template with name %s not found on server!", name);

                // The content is replaced by the error text, and the menu is invalidated so it is
                // rebuilt.
                content.removeAllViews();
                content.addView(errorMessage);
                errorMessage.setText(R.string.error_msg_display_stats);
                errorMessage.setVisibility(View.VISIBLE);
                // Flips from child 0 to child 1 only if child 0 is still showing, because showNext
                // cycles and a second call would switch back.
                if (viewSwitcher.getDisplayedChild() == 0) {
                    viewSwitcher.showNext();
                }

                getActivity().supportInvalidateOptionsMenu();
            }

            @Override
            public void onTemplateLoaded(TemplatesSource source, String name, Template template) {
                // A single params object is shared by every card and header, giving each a bottom
                // margin of the spacing dimension.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.setMargins(0, 0, 0, getActivity().getResources().getDimensionPixelSize(
                        R.dimen.activity_element_spacing));

                // Adding a new row switches the whole form into edit mode.
                View.OnClickListener onNewRowAddedListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleEditMode(true);
                    }
                };

                // Each section with rows becomes a vertical card in statsContainer. An optional
                // header comes first, then StatsUIBuilder builds the views for each row from the
                // current stats.
                for(Section section : template) { // For each section
                    // Do not show the section if it has no rows!
                    if (section.rows == null || section.rows.size() == 0) {
                        continue;
                    }

                    LinearLayout sectionLayout = new LinearLayout(statsContainer.getContext());
                    sectionLayout.setOrientation(LinearLayout.VERTICAL);
                    sectionLayout.setBackgroundResource(R.drawable.card_background_normal);
                    statsContainer.addView(sectionLayout, lp);

                    // Create the header label
                    if (StringUtils.isNotBlank(section.header)) {
                        TextView header = new TextView(statsContainer.getContext());
                        header.setText(section.header);
                        header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        header.setTextColor(getActivity().getResources().getColor(R.color.app_brand_color));
                        sectionLayout.addView(header, lp);
                    }

                    for (Row row : section.rows) {
                        StatsUIBuilder.build(sectionLayout, row, stats, onNewRowAddedListener);
                    }

                    // If this section has no kids, then remove it
                    if (sectionLayout.getChildCount() == 0) {
                        statsContainer.removeView(sectionLayout);
                    }
                    else {// Otherwise calculate all formulae
                        // Formulas are calculated only after all rows of the section exist, and
                        // only for FormulaView instances that are direct children of the card.
                        int numChildren = sectionLayout.getChildCount();
                        for (int i = 0; i < numChildren; i++) {
                            View v = sectionLayout.getChildAt(i);
                            if (v instanceof FormulaView) {
                                ((FormulaView) v).calculate();
                            }
                        }
                    }
                }

                // Same one-way switch as in the not-found case.
                if (viewSwitcher.getDisplayedChild() == 0) {
                    viewSwitcher.showNext();
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_edit_player_stats_generic, container, false);

        content = (ViewGroup) layout.findViewById(R.id.content);
        viewSwitcher = (ViewSwitcher) layout.findViewById(R.id.viewSwitcher);
        statsContainer = (ViewGroup) layout.findViewById(R.id.statsContainer);
        errorMessage = (TextView) layout.findViewById(R.id.errorMessage);

        updateSetCopyButtonsVisibility();

        return layout;
    }

    /**
     * With no view this does nothing. When the flag is TRUE, both buttons are shown and wired;
     * when it is null or FALSE, both are hidden. Copy-to-all sends a skeleton collected from the
     * views on screen at click time, not the stats field.
     */
    private void updateSetCopyButtonsVisibility() {
        View layout = getView();
        if (layout != null) {
            if (showCopyButtons != null && showCopyButtons) {
                layout.findViewById(R.id.btnCopyFromPlayer).setVisibility(View.VISIBLE);
                layout.findViewById(R.id.btnCopyFromPlayer).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onCopyFromAnotherPlayer(EditPlayerStatsFragment.this);
                    }
                });
                layout.findViewById(R.id.btnCopyToAll).setVisibility(View.VISIBLE);
                layout.findViewById(R.id.btnCopyToAll).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onCopyToAllOtherPlayers(EditPlayerStatsFragment.this, playerId,
                                StatsCollector.collectSkeleton(statsContainer));
                    }
                });
            }
            else {
                layout.findViewById(R.id.btnCopyFromPlayer).setVisibility(View.GONE);
                layout.findViewById(R.id.btnCopyToAll).setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The template is requested each time a view is created, which is also when statsContainer
        // is fresh and empty.
        templatesSource.load(templateName);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Listeners are registered and sources started here, and undone in reverse in onStop. The
        // casts are needed because start and stop belong to the Spice implementations, not to the
        // interfaces.
        orgInfoSource.addListener(orgInfoSourceListener);
        ((SpiceOrgInfoSource) orgInfoSource).start();
        templatesSource.addListener(templatesSourceListener);
        ((SpiceTemplatesSource) templatesSource).start(getActivity());

        // Don't bother loading the org if we already have the information stored
        if (showCopyButtons == null) {
            orgInfoSource.load(Session.getCurrent().getOrgId());
        }
    }

    @Override
    public void onStop() {
        ((SpiceTemplatesSource) templatesSource).stop();
        templatesSource.removeListener(templatesSourceListener);
        ((SpiceOrgInfoSource) orgInfoSource).stop();
        orgInfoSource.removeListener(orgInfoSourceListener);

        super.onStop();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.fragment_edit_player_stats, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Exactly one of Edit and Done is visible at a time.
        menu.findItem(R.id.action_edit).setVisible(!showDoneMenuOption);
        menu.findItem(R.id.action_done).setVisible(showDoneMenuOption);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        // The result from the superclass is ignored; only the two items below count as handled.
        super.onOptionsItemSelected(item);

        if (R.id.action_edit == item.getItemId()) {
            toggleEditMode(true);
        }
        else if (R.id.action_done == item.getItemId()) {
            // If validation fails nothing else happens, the form stays in edit mode and the Done
            // item remains.
            if (StatsCollector.validate(statsContainer)) {
                // Kill the keyboard
                InputMethodManager imeMgr = (InputMethodManager) getActivity().getSystemService(
                        Activity.INPUT_METHOD_SERVICE);
                // The keyboard is hidden before the result is reported.
                imeMgr.hideSoftInputFromWindow(getView().getWindowToken(), 0);

                // Collect player stats
                JSONObject collected = StatsCollector.collect(statsContainer);

                // Merge collected with existing stats
                Iterator<String> keys = collected.keys();
                // Collected keys overwrite existing ones and any other keys are kept: stats
                // {a:1,b:2} merged with collected {b:5,c:3} gives {a:1,b:5,c:3}.
                if (keys != null) {
                    while(keys.hasNext()) {
                        String k = keys.next();
                        try {
                            stats.put(k, collected.opt(k));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Passes this fragment's own stats object, so later changes to the field are
                // visible to whoever keeps the reference.
                listener.onEditFinish(this, playerId, stats);
            }
            // else - let them deal with validation error
        }
        else {
            handled = false;
        }

        // True only for the Edit and Done items.
        return handled;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("FragArgKeys.UserId", playerId);
        // Safe to call toString here because onCreate never leaves stats null.
        outState.putString(ARGS_KEY_STATS_STR, stats.toString());
        outState.putString(ARGS_KEY_TEMPLATE_NAME, templateName);
        if (showCopyButtons != null) {
            outState.putBoolean(STATE_KEY_SHOW_COPY_BUTTONS, showCopyButtons);
        }
    }

    public String getPlayerId() {
        return playerId;
    }

    /**
     * Walks only two levels: the direct children of statsContainer, and the children of any
     * ViewGroup among them (the section cards). A RowsGroup or StatsInput nested deeper than that
     * is not switched.
     */
    private void toggleEditMode(boolean enabled) {
        int count = statsContainer.getChildCount();
        for (int i = 0; i < count; i++) {
            View v = statsContainer.getChildAt(i);
            if (v instanceof RowsGroup) {
                ((RowsGroup) v).toggleEditMode(enabled);
            }
            else if (v instanceof ViewGroup) {
                int innerCount = ((ViewGroup) v).getChildCount();
                for (int j = 0; j < innerCount; j++) {
                    View child = ((ViewGroup) v).getChildAt(j);
                    if (child instanceof RowsGroup) {
                        ((RowsGroup) child).toggleEditMode(enabled);
                    }
                    else if (child instanceof StatsInput) {
                        ((StatsInput) child).toggleEditMode(enabled);
                    }
                }
            }
        }

        // Setting the flag and then invalidating makes onPrepareOptionsMenu swap Edit for Done
        // before the listener is told that editing began.
        if (enabled) {
            showDoneMenuOption = true;
            getActivity().supportInvalidateOptionsMenu();

            listener.onEditStart(this);
        }
        else {
            throw new UnsupportedOperationException("Not yet implemented");
        }
    }

    /**
     * The host activity must implement this; onAttach casts the activity to it.
     */
    public interface EditEventsListener {
        /**
         * Called when the user chooses to start editing the player's stats.
         */
        void onEditStart(EditPlayerStatsFragment sender);

        /**
         * Called when the user is done editing the player's stats.
         */
        void onEditFinish(EditPlayerStatsFragment sender, String playerId, JSONObject stats);

        /**
         * Called when the user is editing this player's data but would prefer
         * copying them from another of the first player's teammates.
         */
        void onCopyFromAnotherPlayer(EditPlayerStatsFragment sender);

        /**
         * Called when the user decides to copy this player's data to all of the
         * rest of the team.
         */
        void onCopyToAllOtherPlayers(EditPlayerStatsFragment sender, String playerId, JSONObject stats);
    }
}
