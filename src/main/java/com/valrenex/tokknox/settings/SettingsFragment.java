/*
 * Shows the app's general preferences and wires the rows that need code. The account, password and
 * team rows forward clicks to the host activity, and the cache row clears the cache with a retry
 * on failure. The version, terms and privacy rows are filled from package info and configured
 * URLs, and the contact sort row shows its chosen entry as summary. The calendar colour row holds
 * state: on start a calendars source is loaded to find the calendar owned by the session user.
 * Picking a colour disables the row and sends an update through a RoboSpice manager under a fixed
 * cache key. The calendar id, the colours and the request key are saved across recreation, and
 * onStart uses them to reattach, reload or simply re-enable the row.
 */
package com.valrenex.tokknox.settings;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.widget.Toast;

import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.listeners.ActionClickListener;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.PendingRequestListener;
import com.valrenex.tokknox.calendar.CalendarColorPreference;
import com.valrenex.tokknox.calendar.model.Calendar;
import com.valrenex.tokknox.calendar.model.CalendarsList;
import com.valrenex.tokknox.calendar.model.CalendarsSource;
import com.valrenex.tokknox.calendar.robospice.CalendarApiService;
import com.valrenex.tokknox.calendar.robospice.model.SpiceCalendarsSource;
import com.valrenex.tokknox.calendar.robospice.request.UpdateCalendarRequest;
import com.valrenex.tokknox.coreui.R;
import com.valrenex.tokknox.robospice.model.ApiResponse;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.utils.CacheDirectoryUtils;
import com.valrenex.tokknox.utils.ProgressUtils;
import com.valrenex.tokknox.utils.TokKnoxLog;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

/**
 * A specialized {@link android.preference.PreferenceFragment } subclass that loads and
 * saves preference information for all of TokKnox app's general preferences.
 * <p/>
 * All activities that use preference fragments should implement
 * {@link android.preference.Preference.OnPreferenceClickListener} interface to handle
 * clicks on particular preferences.
 */
public class SettingsFragment extends PreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener {


    /**
     * Used both as the preference key and as the shared-preferences key that
     * onSharedPreferenceChanged watches.
     */
    private static final String PREF_KEY_CONTACTS_NAME_SORTING = "pref_key_contact_name_sorting";

    private static final String STATE_KEY_CALENDAR_ID = "StateKey.calendarId";
    private static final String STATE_KEY_CALENDAR_COLOR = "StateKey.calendarColor";
    private static final String STATE_KEY_CALENDAR_NEW_COLOR = "StateKey.calendarNewColor";
    private static final String STATE_KEY_REQ_CACHE_KEY = "StateKey.spiceReqCacheKey";


    private CalendarsSource calSource;
    private CalendarsSource.CalendarsSourceListener calSourceListener;
    /**
     * Id of the calendar owned by the session user. It stays null until calendars load, or when no
     * owned calendar exists, and onStart treats null as a reason to load again.
     */
    private String personalCalendarId;
    /**
     * Opaque ARGB colour that the colour row displays; it changes only after a load or a confirmed
     * update.
     */
    private int personalCalendarColor;
    /**
     * Colour the user picked but the server has not yet confirmed; it becomes
     * personalCalendarColor only when an update succeeds.
     */
    private int personalCalendarNewColor;

    private SpiceManager spiceMgr = new SpiceManager(CalendarApiService.class);
    private PendingRequestListener<ApiResponse> spiceReqListener;
    /**
     * Non-null while an update request is outstanding; it is cleared by any final result and saved
     * across recreation so onStart can reattach.
     */
    private String spiceReqCacheKey;


    /**
     * Set from the host activity in onAttach, which runs before onCreate reads it. The cast throws
     * ClassCastException if the activity does not implement the listener.
     */
    protected Preference.OnPreferenceClickListener prefClickListener;


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        prefClickListener = (Preference.OnPreferenceClickListener) activity;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        // The id and current colour are absent when no calendar had been found, giving a null id
        // and the getInt default of 0.
        if (savedInstanceState != null) {
            personalCalendarId = savedInstanceState.getString(STATE_KEY_CALENDAR_ID);
            personalCalendarColor = savedInstanceState.getInt(STATE_KEY_CALENDAR_COLOR);
            personalCalendarNewColor = savedInstanceState.getInt(STATE_KEY_CALENDAR_NEW_COLOR);

            spiceReqCacheKey = savedInstanceState.getString(STATE_KEY_REQ_CACHE_KEY);
        }

        Session current = Session.getCurrent();

        // The account and team rows are treated as optional; the other rows looked up below are
        // expected to exist in R.xml.preferences.
        Preference acctPref = findPreference("pref_key_account");
        if (acctPref != null) {
            acctPref.setSummary(current.getUsername());
            acctPref.setOnPreferenceClickListener(prefClickListener);
        }

        Preference pwdPref = findPreference("pref_key_change_password");
        pwdPref.setOnPreferenceClickListener(prefClickListener);

        Preference manageTeamPref = findPreference("pref_key_manage_team");
        if (manageTeamPref != null) {
            manageTeamPref.setOnPreferenceClickListener(prefClickListener);
        }

        Preference clearCachePref = findPreference("pref_key_clear_cache");
        clearCachePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                SettingsFragment.this.clearCache();
                return true;
            }
        });

        // If the package lookup fails, the version row keeps the summary it has in the XML.
        try {
            PackageInfo pkgInfo = getActivity().getPackageManager()
                    .getPackageInfo(getActivity().getPackageName(), 0);
            findPreference("pref_key_version").setSummary(pkgInfo.versionName);
        }
        catch (PackageManager.NameNotFoundException nnfEx) {
            // Well it just means no version can be displayed in the app..
        }

        // Both legal rows open DisplayWebpageActivity with the configured URL as data and the row
        // title as page title. The preference framework launches them through setIntent.
        Preference tosPref = findPreference("pref_key_terms_of_service");
        Intent tosIntent = new Intent(getActivity(), DisplayWebpageActivity.class);
        tosIntent.setData(Uri.parse(getString(R.string.appconfig_terms_of_service_url)));
        tosIntent.putExtra("Extras.Title", tosPref.getTitle());
        tosPref.setIntent(tosIntent);

        Preference ppPref = findPreference("pref_key_privacy_policy");
        Intent ppIntent = new Intent(getActivity(), DisplayWebpageActivity.class);
        ppIntent.setData(Uri.parse(getString(R.string.appconfig_privacy_policy_url)));
        ppIntent.putExtra("Extras.Title", ppPref.getTitle());
        ppPref.setIntent(ppIntent);


        CalendarColorPreference calColorPref =
                (CalendarColorPreference) findPreference("pref_key_calendar_color");
        if (calColorPref != null) {
            calColorPref.setOnColorSelectedListener(
                    new CalendarColorPreference.OnColorSelectedListener() {

                        @Override
                        public void onColorSelected(CalendarColorPreference preference, int color) {
                            // Disables the row until the request completes and remembers the
                            // choice so the success handler can apply it.
                            SettingsFragment.this.updateCalendarColorPreference(false);
                            SettingsFragment.this.personalCalendarNewColor = color;

                            // Show waiting message.
                            Toast.makeText(SettingsFragment.this.getActivity(),
                                    R.string.progress_msg_update_calendar, Toast.LENGTH_SHORT).show();

                            // The API takes the colour without alpha.
                            Calendar.Info info = new Calendar.Info();
                            // For a picked colour of 0xFF3366CC the API receives 0x003366CC.
                            info.color = 0x00FFFFFF & color;

                            // A fixed key means each update reuses one cache slot; clearing it
                            // first keeps a reattach from reading an older update's response.
                            spiceReqCacheKey = "UpdateCalendar";

                            // Quickly remove cached request to cleanup previous results before running this one to
                            // guarantee new result.
                            Future<?> future = spiceMgr
                                    .removeDataFromCache(ApiResponse.class, spiceReqCacheKey);
                            try {
                                // Waits at most one second on the calling thread; a timeout or
                                // error is only printed, and the update is still sent.
                                future.get(1L, TimeUnit.SECONDS);
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }

                            // Uses the id found when calendars were last loaded or restored from
                            // saved state.
                            UpdateCalendarRequest req =
                                    new UpdateCalendarRequest(SettingsFragment.this.personalCalendarId, info);
                            spiceMgr.execute(req, spiceReqCacheKey, -1L,
                                    spiceReqListener);
                        }
                    });
        }

        // Sets the sort summary once now; later changes arrive through onSharedPreferenceChanged
        // while the fragment is resumed.
        updateContactSortPreferenceSummary(PreferenceManager.getDefaultSharedPreferences(getActivity()));


        calSource = new SpiceCalendarsSource();

        calSourceListener = new CalendarsSource.SimpleCalendarsSourceListener() {

            @Override
            public void onCalendarsLoaded(CalendarsSource source, CalendarsList calendars) {
                // Picks the first calendar whose owner is the session user. If none matches, the
                // id stays null and the colour falls back to R.color.calendar_user, leaving the
                // row disabled.
                String currentUserId = Session.getCurrent().getUserId();
                String myCalId = null;
                int myCalColor = SettingsFragment.this.getResources().getColor(R.color.calendar_user);

                for (Calendar cal : calendars) {
                    // The calendar where owner ID is same as our user's ID is the color we have
                    // to inspect.
                    if (!StringUtils.equals(currentUserId, cal.getOwnerId())) {
                        continue;
                    }

                    myCalId = cal.getId();

                    Calendar.Info info = cal.getInfo();
                    // For an API colour of 0x3366CC this gives 0xFF3366CC; an owned calendar with
                    // no info keeps the default colour.
                    if (info != null) {
                        // The API colour has no alpha; make it opaque.
                        myCalColor = 0xFF000000 | info.color;
                    }
                    break;
                } // end for each calendar

                SettingsFragment.this.personalCalendarId = myCalId;
                SettingsFragment.this.personalCalendarColor = myCalColor;

                // The row is enabled only when an owned calendar was found.
                SettingsFragment.this.updateCalendarColorPreference(
                        SettingsFragment.this.personalCalendarId != null);
            }
        };


        spiceReqListener = new PendingRequestListener<ApiResponse>() {

            @Override
            public void onRequestFailure(SpiceException e) {
                // Re-enables the row showing the previous colour, since personalCalendarColor was
                // not changed; the picked colour is dropped.
                SettingsFragment.this.spiceReqCacheKey = null;
                SettingsFragment.this.updateCalendarColorPreference(true);

                if (e != null) {
                    e.printStackTrace();
                }

                ProgressUtils.showErrorToast(SettingsFragment.this.getActivity(), e,
                        R.string.error_msg_update_failure);
            }


            @Override
            public void onRequestSuccess(ApiResponse result) {
                if (result != null) {
                    // The key is cleared for any non-null response, whether or not the server
                    // accepted the update.
                    SettingsFragment.this.spiceReqCacheKey = null;

                    if (result.isSucceeded()) {
                        // Adopts the pending colour, re-enables the row and clears the source's
                        // cached calendars, which would still carry the old colour.
                        SettingsFragment.this.personalCalendarColor = SettingsFragment.this.personalCalendarNewColor;
                        SettingsFragment.this.updateCalendarColorPreference(true);

                        ((SpiceCalendarsSource) SettingsFragment.this.calSource).clearCalendarsCache();
                        Toast.makeText(SettingsFragment.this.getActivity(),
                                R.string.info_msg_update_calendar, Toast.LENGTH_SHORT).show();
                    }
                    else {
                        // The server rejected the update: the row comes back with the old colour
                        // and the response is passed to the error toast.
                        SettingsFragment.this.updateCalendarColorPreference(true);
                        ProgressUtils.showErrorToast(SettingsFragment.this.getActivity(), result,
                                R.string.error_msg_update_failure);
                    }
                }
                else {
                    // Reached when getFromCache finds nothing under the saved key, so the update's
                    // outcome is unknown and is treated as a failure.
                    TokKnoxLog.w("SettingsFragment",
                            "Cache key %s found for api request but result not found. Treat as error.",
                            spiceReqCacheKey);

                    onRequestFailure(null);
                }
            }


            @Override
            public void onRequestNotFound() {
                // Called when addListenerIfPending finds no running request; the cached response,
                // or null, returns through onRequestSuccess of this listener.
                spiceMgr.getFromCache(ApiResponse.class, spiceReqCacheKey, 0L,
                        this);
            }
        };
    }


    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending colour is always saved, while the id and current colour are saved only once
        // a calendar was found. A restore without them therefore makes onStart reload.
        outState.putInt(STATE_KEY_CALENDAR_NEW_COLOR, personalCalendarNewColor);

        if (personalCalendarId != null) {
            outState.putString(STATE_KEY_CALENDAR_ID, personalCalendarId);
            outState.putInt(STATE_KEY_CALENDAR_COLOR, personalCalendarColor);
        }

        if (spiceReqCacheKey != null) {
            outState.putString(STATE_KEY_REQ_CACHE_KEY, spiceReqCacheKey);
        }
    }


    @Override
    public void onStart() {
        super.onStart();

        // The listener is added before the source starts, so the load triggered below reports back
        // to this fragment.
        calSource.addListener(calSourceListener);
        ((SpiceCalendarsSource) calSource).start(getActivity());

        spiceMgr.start(getActivity());

        // Three cases: with an update pending, the row stays disabled and the listener is
        // reattached; with no calendar id, the row is disabled and calendars load; otherwise the
        // restored id and colour are shown at once.
        if (spiceReqCacheKey != null) {
            updateCalendarColorPreference(false);

            spiceMgr.addListenerIfPending(ApiResponse.class, spiceReqCacheKey, spiceReqListener);
        }
        else if (personalCalendarId == null) {
            updateCalendarColorPreference(false);
            calSource.load();
        }
        else {
            updateCalendarColorPreference(true);
        }
    }


    @Override
    public void onStop() {
        // Stops the request manager and the calendars source and removes the listener, undoing
        // what onStart set up.
        spiceMgr.shouldStop();
        ((SpiceCalendarsSource) calSource).stop();
        calSource.removeListener(calSourceListener);

        super.onStop();
    }


    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed and paired with the unregister in onPause.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        // A stored wallpaper URI switches the row title to the reset wording; when none is stored
        // (null), the plain wallpaper title is used.
        String wallPaperUri = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(
                getResources().getString(R.string.saved_preference_wallpaper), null);
        Preference wallpaperPref = findPreference("pref_key_wallpaper");
        if (wallpaperPref != null) {
            if (wallPaperUri != null) {
                wallpaperPref.setTitle(R.string.pref_title_reset_wallpaper);
            }
            else {
                wallpaperPref.setTitle(R.string.pref_title_wallpaper);
            }
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }


    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (PREF_KEY_CONTACTS_NAME_SORTING.equals(key)) {
            updateContactSortPreferenceSummary(sharedPreferences);
        }
    }


    private void updateContactSortPreferenceSummary(SharedPreferences sharedPreferences) {
        Preference pref = findPreference(PREF_KEY_CONTACTS_NAME_SORTING);
        // The instanceof test also skips a missing row, since null is not a ListPreference.
        if (pref instanceof ListPreference) {
            String curSortPref = sharedPreferences.getString(PREF_KEY_CONTACTS_NAME_SORTING, null);
            ListPreference sortPref = (ListPreference) pref;

            // If the stored value is not among the entry values, or nothing is stored, the index
            // stays negative and the first entry is used.
            int valueIndex = -1;
            if (curSortPref != null) {
                valueIndex = sortPref.findIndexOfValue(curSortPref);
            }

            if (valueIndex < 0) {
                // No usable value stored in prefs; choose the first entry.
                valueIndex = 0;
            }

            // The summary shows the entry label, not the stored value.
            sortPref.setSummary(sortPref.getEntries()[valueIndex]);
        }
    }


    /**
     * Redraws the row with personalCalendarColor, the last confirmed colour, and sets whether it
     * can be clicked.
     */
    private void updateCalendarColorPreference(boolean enabled) {
        CalendarColorPreference calPref =
                (CalendarColorPreference) findPreference("pref_key_calendar_color");

        if (calPref != null) {
            calPref.setCurrentColor(personalCalendarColor);
            calPref.setEnabled(enabled);
        }
    }


    private void clearCache() {
        Activity activity = getActivity();

        // CacheDirectoryUtils.clearCache reports success as a boolean. On failure the error offers
        // a Retry that calls this method again, with no limit on attempts.
        if (CacheDirectoryUtils.clearCache(activity)) {
            ProgressUtils.showResult(activity, R.string.info_msg_clear_cache);
        }
        else {
            ProgressUtils.showError(activity, R.string.error_msg_clear_cache,
                    R.string.action_retry, new ActionClickListener() {

                        @Override
                        public void onActionClicked(Snackbar snackbar) {
                            SettingsFragment.this.clearCache();
                        }
                    });
        }
    }
}
