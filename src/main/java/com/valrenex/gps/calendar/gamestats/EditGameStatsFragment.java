/*
 * Displays the game statistics stored in one calendar event as editable cards, laid out by a
 * statistics template fetched from the server, and writes edits back to the server. onCreate
 * restores the event ID and any cached iCalendar, and onStart loads the event only when none was
 * restored. Once the event is available, onEventLoaded decodes the stored statistics, picks a
 * template name and requests that template, and the template listener rebuilds the cards from the
 * template rows and those statistics. The Save and Share actions validate the inputs, fold the
 * collected values back into the iCalendar and send the whole event in an UpdateEventRequest. A
 * successful response notifies the host activity.
 */
package com.valrenex.gps.calendar.gamestats;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.ViewSwitcher;

import com.octo.android.robospice.SpiceManager;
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
import com.valrenex.tokknox.calendar.model.EventImpl;
import com.valrenex.tokknox.calendar.model.EventsSource;
import com.valrenex.tokknox.calendar.robospice.CalendarApiService;
import com.valrenex.tokknox.calendar.robospice.model.SpiceEventsSource;
import com.valrenex.tokknox.calendar.robospice.request.UpdateEventRequest;
import com.valrenex.tokknox.calendar.utils.ICalendarHelper;
import com.valrenex.tokknox.robospice.TokKnoxRequestListener;
import com.valrenex.tokknox.ui.ProgressDialogFragment;
import com.valrenex.tokknox.users.model.Organization;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.utils.TokKnoxLog;

import net.fortuna.ical4j.model.Calendar;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class EditGameStatsFragment extends Fragment {

  private static final String TAG = "EditGameStatsFrag";

  /**
   * Stores the event ID in the arguments under the key that onCreate reads and onSaveInstanceState
   * writes, so a null ID fails here rather than later in onCreate.
   */
  public static EditGameStatsFragment newInstance(String eventId) {
    if (eventId == null) {
      throw new IllegalArgumentException("Must supply the ID of the event");
    }
    
    Bundle args = new Bundle();
    args.putString("FragArgKeys.EventId", eventId);
    EditGameStatsFragment frag = new EditGameStatsFragment();
    frag.setArguments(args);
    return frag;
  }
  
  /**
   * Interface definition for callbacks to be invoked when the fragment  
   * completes the saving of the updated game statistics.
   */
  public interface OnCompletionListener {
    
    /**
     * Called from UpdateRequestListener only after the server accepts the updated event, for both
     * Save and Share.
     */
    void onCompletion(EditGameStatsFragment fragment);
  }
  
  private String eventId;
  private OnCompletionListener onCompletionListener;
  /**
   * Parsed iCalendar of the event, carrying the statistics JSON, the template name and the
   * published flag; while it is null, onPrepareOptionsMenu hides every action.
   */
  private Calendar iCal;
  private String calendarId;
  private EventsSource eventsSource;
  private EventsSource.EventsSourceListener eventsSourceListener;
  private TemplatesSource templatesSource;
  private TemplatesSource.TemplatesSourceListener templatesSourceListener;
  /**
   * Chosen in onEventLoaded; null when neither the event nor the organization data supplies a
   * name, which also keeps Share hidden.
   */
  private String templateInUse;
  /**
   * Decoded statistics; onEventLoaded sets this before requesting the template, because the
   * template listener passes it to StatsUIBuilder for every row.
   */
  private JSONObject stats;
  private SpiceManager spiceMgr = new SpiceManager(CalendarApiService.class);
  private ViewSwitcher viewSwitcher;
  private LinearLayout statsContainer;
  /**
   * Set to true by toggleEditMode and never set back to false here, so once editing starts Save
   * replaces Edit for the rest of this instance.
   */
  private boolean showSaveMenuOption;
  
  /* (non-Javadoc)
   * @see android.support.v4.app.Fragment#onAttach(android.app.Activity)
   */
  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // Throws ClassCastException unless the host activity implements OnCompletionListener.
    onCompletionListener = (OnCompletionListener) activity;
  }

  /* (non-Javadoc)
   * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    setHasOptionsMenu(true);
    
    if (savedInstanceState == null) {
      Bundle args = getArguments();
      if (args != null) {
        eventId = args.getString("FragArgKeys.EventId");
      }
    }
    else {
      // After a restart the event ID comes from the saved state rather than the arguments, and a
      // restored iCalendar lets onStart skip fetching the event.
      eventId = savedInstanceState.getString("FragArgKeys.EventId");
      calendarId = savedInstanceState.getString("FragArgKeys.CalendarId");
      templateInUse = savedInstanceState.getString("GpsFragArgKeys.statsTemplateName");
      String iCalMsg = savedInstanceState.getString("FragArgKeys.iCalMsg");
      if (iCalMsg != null) {
        iCal = ICalendarHelper.parse(iCalMsg);
      }
    }
    
    // Reached with a null ID only when the arguments were never set or the saved state lacks the
    // key.
    if (eventId == null) {
      throw new IllegalArgumentException("Must supply the event ID in fragment arguments or saved instance state");
    }
    
    eventsSource = new SpiceEventsSource();
    eventsSourceListener = new EventsSource.SimpleEventsSourceListener() {
      
      @Override
      public void onEventLoaded(EventsSource source, EventImpl event) {
        // The calendar ID and parsed iCalendar are kept for UpdateEventRequest and
        // onSaveInstanceState before the view is built.
        calendarId = event.getCalendarId();
        iCal = ICalendarHelper.parse(event.getICalDefinition());
        EditGameStatsFragment.this.onEventLoaded();
      }
      
      @Override
      public void onEventNotFound(EventsSource source, String id) {
        // Only logged: iCal stays null, so the menu stays hidden and the switcher stays on its
        // first child.
        TokKnoxLog.e(TAG, "Event with ID %s not found on server.", id);
      }
    };
    
    templatesSource = new SpiceTemplatesSource();
    templatesSourceListener = new TemplatesSource.TemplatesSourceListener() {
      
      @SuppressWarnings("rawtypes")
      @Override
      public void onTemplateLoaded(TemplatesSource source, String name, Template template) {
        // Each card fills the width, wraps its content and gets a bottom margin of
        // activity_element_spacing, which separates it from the next card.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, 0, getActivity().getResources().getDimensionPixelSize(R.dimen.activity_element_spacing));
        // Handed to every built row so that adding a row switches the whole form into edit mode
        // and shows Save.
        View.OnClickListener onNewRowAddedListener = new View.OnClickListener() {

          @Override
          public void onClick(View v) {
            toggleEditMode(true);
          }};
        // Clearing first keeps a repeated template load from duplicating the cards.
        statsContainer.removeAllViews();
        for (Section section : template) {
          // A section with null or no rows produces no card at all.
          if (section.rows == null || section.rows.size() == 0) {
            continue;
          }
          LinearLayout sectionLayout = new LinearLayout(statsContainer.getContext());
          sectionLayout.setOrientation(LinearLayout.VERTICAL);
          sectionLayout.setBackgroundResource(R.drawable.card_background_normal);
          statsContainer.addView(sectionLayout, lp);

          for (Row row : section.rows) {
            StatsUIBuilder.build(sectionLayout, row, stats, onNewRowAddedListener);
          }

          // If the builder added no child views for any of the section's rows, the empty card is
          // removed again.
          if (sectionLayout.getChildCount() == 0) {
            statsContainer.removeView(sectionLayout);
          }
          else {
            // Formulas are calculated only after every row of the section has been built, and only
            // for FormulaView instances that are direct children of the card.
            int numChildren = sectionLayout.getChildCount();
            for (int i = 0; i < numChildren; i++) {
              View v = sectionLayout.getChildAt(i);
              if (v instanceof FormulaView) {
                ((FormulaView) v).calculate();
              }
            }
          }
        }

        // Moves from child 0 to child 1 on the first load; later loads leave the switcher where it
        // is.
        if (viewSwitcher.getDisplayedChild() == 0) {
          viewSwitcher.showNext();
        }

        // Rebuilding the menu lets onPrepareOptionsMenu see the non-empty container and show Edit.
        getActivity().supportInvalidateOptionsMenu();
      }

      @Override
      public void onTemplateNotFound(TemplatesSource source, String name) {
        TokKnoxLog.e(TAG, "Statistics template with name %s not found on server!", name);
      }};
    
    // Overrides the earlier setHasOptionsMenu(true): only a session role equal to "staff",
    // ignoring case, gets the Edit, Save and Share menu.
    setHasOptionsMenu(StringUtils.equalsIgnoreCase("staff", Session.getCurrent().getRole()));
  }

  /* (non-Javadoc)
   * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    // Both views are kept for the template listener, menu preparation and edit toggling, and they
    // are null until this method runs.
    View layout = inflater.inflate(R.layout.fragment_template_based_game_stats, container, false);
    viewSwitcher = (ViewSwitcher) layout.findViewById(R.id.viewSwitcher);
    statsContainer = (LinearLayout) layout.findViewById(R.id.statsContainer);
    return layout;
  }

  /* (non-Javadoc)
   * @see android.support.v4.app.Fragment#onStart()
   */
  @Override
  public void onStart() {
    super.onStart();
    
    // Listeners are attached and the sources started before any load is issued; onStop undoes this
    // in reverse order.
    eventsSource.addListener(eventsSourceListener);
    ((SpiceEventsSource) eventsSource).start(getActivity());
    
    templatesSource.addListener(templatesSourceListener);
    ((SpiceTemplatesSource) templatesSource).start(getActivity());
    
    // With no cached event, the event is fetched from the server. With a restored iCalendar but an
    // empty container, the UI is rebuilt from that iCalendar without fetching the event again,
    // though the template is still requested.
    if (iCal == null) {
      eventsSource.load(eventId);
    }
    else {
      if (statsContainer.getChildCount() == 0) {
        onEventLoaded();  
      }
    }
    
    // The manager used by Save and Share is started last here and stopped first in onStop.
    spiceMgr.start(getActivity());
  }

  /* (non-Javadoc)
   * @see android.support.v4.app.Fragment#onStop()
   */
  @Override
  public void onStop() {
    spiceMgr.shouldStop();
    
    ((SpiceTemplatesSource) templatesSource).stop();
    templatesSource.removeListener(templatesSourceListener);
    
    ((SpiceEventsSource) eventsSource).stop();
    eventsSource.removeListener(eventsSourceListener);
    
    super.onStop();
  }

  /* (non-Javadoc)
   * @see android.support.v4.app.Fragment#onSaveInstanceState(android.os.Bundle)
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    
    // The statistics are not stored separately, because they travel inside the serialized
    // iCalendar and onEventLoaded decodes them again.
    outState.putString("FragArgKeys.EventId", eventId);
    if (templateInUse != null) {
      outState.putString("GpsFragArgKeys.statsTemplateName", templateInUse);
    }
    if (calendarId != null) {
      outState.putString("FragArgKeys.CalendarId", calendarId);
    }
    if (iCal != null) {
      // Serialized to text so that onCreate can parse it back with ICalendarHelper.
      outState.putString("FragArgKeys.iCalMsg", ICalendarHelper.toString(iCal));
    }
  }

  /* (non-Javadoc)
   * @see android.support.v4.app.Fragment#onCreateOptionsMenu(android.view.Menu, android.view.MenuInflater)
   */
  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    inflater.inflate(R.menu.fragment_edit_game_stats, menu);
  }

  /* (non-Javadoc)
   * @see android.support.v4.app.Fragment#onPrepareOptionsMenu(android.view.Menu)
   */
  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);
    
    // Until the event is loaded, nothing can be edited, saved or shared.
    if (iCal == null) {
      menu.findItem(R.id.action_edit).setVisible(false);
      menu.findItem(R.id.action_save).setVisible(false);
      menu.findItem(R.id.action_share).setVisible(false);
    }
    else {
      // Edit and Save are never shown together, and neither appears until the template has
      // produced at least one card.
      if (statsContainer.getChildCount() > 0) {
        menu.findItem(R.id.action_edit).setVisible(!showSaveMenuOption);
        menu.findItem(R.id.action_save).setVisible(showSaveMenuOption);
      }
      else {
        menu.findItem(R.id.action_edit).setVisible(false);
        menu.findItem(R.id.action_save).setVisible(false);
      }
      
      // Share needs a chosen template and statistics not yet marked published; once
      // publishStatistics sets the flag in the iCalendar, Share is hidden.
      if (templateInUse != null) {
        menu
          .findItem(R.id.action_share)
          .setVisible(
              iCal != null 
              && !GameStatsCompat.isStatisticsPublished(iCal));
      }
      else {
        menu.findItem(R.id.action_share).setVisible(false);
      }
    }
  }

  /* (non-Javadoc)
   * @see android.support.v4.app.Fragment#onOptionsItemSelected(android.view.MenuItem)
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Every recognized item reports handled, even when validation fails and nothing is done.
    boolean handled = true;
    super.onOptionsItemSelected(item);
    
    int id = item.getItemId();
    if (R.id.action_edit == id) {
      toggleEditMode(true);
    }
    else if (R.id.action_save == id) {
      // On failed validation the form is left as it is; the soft keyboard is hidden only when the
      // inputs pass.
      if (StatsCollector.validate(statsContainer)) {
        InputMethodManager imeMgr = 
          (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imeMgr.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        updateStatistics();
      }
    }
    else if (R.id.action_share == id) {
      if (StatsCollector.validate(statsContainer)) {
        InputMethodManager imeMgr = 
          (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imeMgr.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        // Share saves exactly as Save does but also marks the statistics as published.
        publishStatistics();
      }
    }
    else {
      handled = false;
    }
    return handled;
  }

  /**
   * Walks two levels: RowsGroup views placed directly in the container, and RowsGroup or
   * StatsInput views inside each card; deeper views are not reached. The Save flag is set whatever
   * the value of on, and every caller here passes true.
   */
  private void toggleEditMode(boolean on) {
    int count = statsContainer.getChildCount();
    for (int i = 0; i < count; i++) {
      View v = statsContainer.getChildAt(i);
      if (v instanceof RowsGroup) {
        ((RowsGroup) v).toggleEditMode(on);
      }
      else if (v instanceof ViewGroup) {
        int innerCount = ((ViewGroup) v).getChildCount();
        for (int j = 0; j < innerCount; j++) {
          View child = ((ViewGroup) v).getChildAt(j);
          if (child instanceof RowsGroup) {
            ((RowsGroup) child).toggleEditMode(on);
          }
          else if (child instanceof StatsInput) {
            ((StatsInput) child).toggleEditMode(on);
          }
        }
      }
    }
    showSaveMenuOption = true;
    getActivity().supportInvalidateOptionsMenu();
  }
  
  /**
   * Requires iCal to be set. It decodes the statistics first so they are ready when the template
   * listener builds rows, and only then requests the template by name.
   */
  private void onEventLoaded() {
    stats = GameStatsCompat.getStatistics(iCal);

    String eventTplName = GameStatsCompat.getTemplateName(iCal);
    String orgTplName = getOrgStatsTemplateName();
    // For example, the event name "special_a-1.json" compared with the org name "special_a-2.json"
    // gives a negative result, so the org name wins; equal names also pick the org name.
    if (!TextUtils.isEmpty(eventTplName) &&
        !TextUtils.isEmpty(orgTplName)) {
      // Use whichever name sorts last
      templateInUse = (eventTplName.compareTo(orgTplName) <= 0) ? orgTplName : eventTplName;
    }
    else if (!TextUtils.isEmpty(eventTplName)) {
      templateInUse = eventTplName;
    }
    else if (!TextUtils.isEmpty(orgTplName)) {
      templateInUse = orgTplName;
    }
    else {
      TokKnoxLog.e(TAG, "Missing template name from both event and org data!");
      templateInUse = null;
    }
    if (templateInUse != null) {
      getStatsTemplate(templateInUse);
    }
    else {
      TokKnoxLog.e(TAG, "Unable to determine the name of the template to use!");
    }
    
    // The menu is refreshed even when no template could be chosen, so Share stays hidden while
    // templateInUse is null.
    getActivity().supportInvalidateOptionsMenu();
  }
  
  /**
   * Builds "special_<sportsType>-<templateTS>.json" from the current session's organization data,
   * so sports type "soccer" and timestamp "123" give "special_soccer-123.json". Logs and returns
   * null when the data is absent or the timestamp or sports type is blank.
   */
  private String getOrgStatsTemplateName() {
    String name = null;
    Organization.Data orgData = Session.getCurrent().getOrgData();
    if (orgData == null) {
      TokKnoxLog.e(TAG, "Organization with ID %s does not have orgData. Skipped retrieving template from org data.", Session.getCurrent().getOrgId());
    }
    else {
      String templateTimestamp = orgData.templateTS;
      if (StringUtils.isBlank(templateTimestamp)) {
        TokKnoxLog.e(TAG, "Organization with ID %s does not have template timestamp. Skipped retrieving template from org data.", Session.getCurrent().getOrgId());
      }
      else {
        String sportsType = orgData.sportsType;
        if (StringUtils.isBlank(sportsType)) {
          TokKnoxLog.e(TAG, "Organization with ID %s is of unknown sports type. Skipped retrieving template from org data.", Session.getCurrent().getOrgId());
        }
        else {
          name = String.format("special_%s-%s.json", sportsType, templateTimestamp);
        }
      }
    }
    return name;
  }
  
  private void getStatsTemplate(String name) {
    templatesSource.load(name);    
  }
  
  private void updateStatistics() {
    // Writes the collected values and the template name into the in-memory iCalendar before
    // sending, and then the whole event is serialized for the request.
    GameStatsCompat.saveStatistics(
        iCal, StatsCollector.collect(statsContainer), templateInUse);
    
    ProgressDialogFragment frag = 
      ProgressDialogFragment.newInstance(getString(R.string.message_stats_updating));
    frag.show(getChildFragmentManager(), "ProgressDialog");
    
    String iCalMsg = ICalendarHelper.toString(iCal);
    UpdateEventRequest req =
        new UpdateEventRequest(eventId, calendarId, iCalMsg);
    // The event ID is used as the request's cache key.
    spiceMgr.execute(
        req, 
        eventId, 
        -1L, 
        new UpdateRequestListener(
              R.string.message_stats_update_success,
              R.string.message_stats_update_failure)
        );
  }
  
  private void publishStatistics() {
    // The published flag is set first so that it is serialized along with the statistics; it stays
    // set in memory even if the request later fails.
    GameStatsCompat.setStatisticsPublished(iCal, true);
    
    GameStatsCompat.saveStatistics(
        iCal, StatsCollector.collect(statsContainer), templateInUse);
    
    ProgressDialogFragment frag = 
      ProgressDialogFragment.newInstance(getString(R.string.message_stats_publishing));
    frag.show(getChildFragmentManager(), "ProgressDialog");
    
    String iCalMsg = ICalendarHelper.toString(iCal);
    UpdateEventRequest req =
        new UpdateEventRequest(eventId, calendarId, iCalMsg);
    spiceMgr.execute(
        req, 
        eventId, 
        -1L, 
        new UpdateRequestListener(
              R.string.message_stats_publishing_success, 
              R.string.message_stats_publishing_failure));
  }
  
  /**
   * Reports the outcome through the given success and failure string resources via
   * TokKnoxRequestListener, and on success also tells the host activity that editing is finished.
   */
  private class UpdateRequestListener 
    extends TokKnoxRequestListener<EventImpl> {

    public UpdateRequestListener(
        final int messageSuccessResId, final int messageFailureResId) {
      super(EditGameStatsFragment.this, messageSuccessResId, messageFailureResId);
    }

    /* (non-Javadoc)
     * @see com.valrenex.tokknox.robospice.TokKnoxRequestListener#onRequestSuccess(java.lang.Object)
     */
    @Override
    public void onRequestSuccess(EventImpl data) {
      super.onRequestSuccess(data);
      onCompletionListener.onCompletion(EditGameStatsFragment.this);
    }
  }
}
