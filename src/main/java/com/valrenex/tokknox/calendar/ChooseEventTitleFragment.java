/*
 * Lets the user pick an event title by typing one, choosing a preset from a spinner (which copies
 * it into the text field) or tapping a previously saved title, and reports the result to the host
 * activity through OnTitleChosenListener. Saved titles are held in savedTitles, loaded in onCreate
 * from a JSON array string in a private SharedPreferences file and rewritten in full by saveTitles
 * whenever a title is added or deleted. onDone, reached from a keyboard action or the done menu
 * item, trims the typed text, stores it when shouldSaveTitle allows and reports it, or reports
 * null when nothing was typed. TitlesListAdapter reads savedTitles directly by index, so list rows
 * and list positions always refer to that same list.
 */
package com.valrenex.tokknox.calendar;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.valrenex.tokknox.R;
import com.valrenex.tokknox.utils.TokKnoxLog;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Fragment for users to enter/ choose a title for a new event
 */
public class ChooseEventTitleFragment extends Fragment {

    private static final String TAG = "ChooseEventTitleFrag";
    private static final String EVENT_TITLE_PREF_FILE = "EventTitles";
    private static final String PREF_KEY_TITLES = "Titles";

    /**
     * Set in onAttach by casting the activity, so a host that does not implement the interface
     * fails with ClassCastException as soon as the fragment attaches.
     */
    private OnTitleChosenListener listener;
    private EditText newTitleEditText;
    private ArrayAdapter<CharSequence> presetTitlesAdapter;
    private List<String> savedTitles;
    private ListView titlesList;
    private TitlesListAdapter adapter;

    public static interface OnTitleChosenListener {
        public void onTitleChosen(ChooseEventTitleFragment source, String eventTitle);
    }

    public ChooseEventTitleFragment() {
        /* Required empty public constructor */
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        listener = (OnTitleChosenListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Define options menu
        setHasOptionsMenu(true);

        // The same preset array also feeds shouldSaveTitle, which keeps preset titles out of the
        // saved list.
        presetTitlesAdapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.fragment_new_event_preset_titles,
                android.R.layout.simple_spinner_dropdown_item);

        savedTitles = new LinkedList<String>();
        SharedPreferences pref = getActivity().getSharedPreferences(EVENT_TITLE_PREF_FILE,
                Context.MODE_PRIVATE);
        // Load saved titles into memory
        String jsonStr = pref.getString(PREF_KEY_TITLES, "[]");
        // A missing key yields "[]", so a first run loads an empty list; on a corrupt string the
        // error is logged and any titles parsed before the failure stay loaded.
        try {
            JSONArray jsonArr = new JSONArray(jsonStr);
            final int arrSize = jsonArr.length();
            for (int i = 0; i < arrSize; ++i) {
                savedTitles.add(jsonArr.getString(i));
            }
            // Natural String order is case-sensitive, so "Zoo" sorts before "apple"; titles added
            // later are appended unsorted until the next load sorts them again.
            if (savedTitles.size() > 1) {
                Collections.sort(savedTitles);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            TokKnoxLog.e(TAG, "JSON representation of saved event titles is corrupted! Exception: %s", e);
        }

        // Prepare data adapter for savedTitles
        adapter = new TitlesListAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_choose_event_title, container, false);
        newTitleEditText = (EditText) view.findViewById(R.id.newEventTitle);
        newTitleEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done and Next IME actions finish, as does a hardware Enter key press; event can
                // be null, so it is checked before its key code is read, and returning true
                // consumes the action.
                if (
                        actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_NEXT
                        || (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode()
                            && KeyEvent.ACTION_DOWN == event.getAction())) {
                    onDone();
                    return true;
                }
                return false;
            }
        });

        Spinner presetTitles = (Spinner) view.findViewById(R.id.presetTitles);
        presetTitles.setAdapter(presetTitlesAdapter);
        presetTitles.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Choosing a preset replaces whatever the user had typed.
                newTitleEditText.setText(presetTitlesAdapter.getItem(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                newTitleEditText.setText(null);
            }
        });

        titlesList = (ListView) view.findViewById(R.id.titlesList);
        titlesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tapped saved title is reported as stored, without going through onDone, so it
                // is neither trimmed nor saved again.
                listener.onTitleChosen(ChooseEventTitleFragment.this, (String) adapter.getItem(position));
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The adapter is attached here, once titlesList has been found in onCreateView.
        titlesList.setAdapter(adapter);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.simple_done, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        boolean handled = false;

        // Only action_done is handled; any other item returns false even though super was called.
        switch (item.getItemId()) {
            case R.id.action_done:
                onDone();
                handled = true;
                break;
        }
        return handled;
    }

    private void onDone() {
        final View view = getView();
        if (view != null) { // should not be null but also checked anyway
            // Hide IME
            InputMethodManager imeMgr = (InputMethodManager)getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imeMgr.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        // Get chosen new event title
        final String newTitle = newTitleEditText.getText().toString().trim();
        if (newTitle.length() > 0) {
            if (shouldSaveTitle(newTitle)) {
                savedTitles.add(newTitle);
                saveTitles();
            }
            listener.onTitleChosen(this, newTitle);
        } else {
            listener.onTitleChosen(this, null);
        }
    }

    /**
     * This method returns <code>true</code>, for the given title to be added to the full list of
     * saved titles if
     * <ol>
     *     <li>the given title is not equal (ignoring case) or starts with (ignoring case) one of
     *     the preset titles</li>
     *     <li>the given title does not exist in the existing list of saved titles</li>
     * </ol>
     * @param title a non-empty String containing the new event title to be saved
     * @return whether this title should be added to the full list of saved titles
     */
    private boolean shouldSaveTitle(String title) {
        boolean result = false;
        final int numPresets = presetTitlesAdapter.getCount();
        for (int i = 0; i < numPresets; ++i) {
            String preset = (String) presetTitlesAdapter.getItem(i);
            final int tlen = title.length();
            final int plen = preset.length();
            // Prefix test: with a preset "Meeting", "meeting with Ann" matches its first 7
            // characters ignoring case and is not saved, while the shorter "Meet" passes this
            // check.
            if (tlen > plen) {
                if (title.substring(0, plen).equalsIgnoreCase(preset)) {
                    return result;
                }
            } else if (tlen == plen) {
                if (title.equalsIgnoreCase(preset)) {
                    return result;
                }
            }
        }
        // contains uses equals, so a title that differs from a saved one only in case counts as
        // new and is saved.
        if (!savedTitles.contains(title)) {
            result = true;
        }
        return result;
    }

    /**
     * The whole list is serialized as one JSON array under PREF_KEY_TITLES; apply writes in the
     * background, and an empty list is stored as "[]", the same default onCreate falls back to.
     */
    private void saveTitles() {
        String jsonStr;
        if (0 == savedTitles.size()) {
            jsonStr = "[]";
        } else {
            JSONArray jsonArr = new JSONArray();
            for (String s: savedTitles) {
                jsonArr.put(s);
            }
            jsonStr = jsonArr.toString();
        }

        SharedPreferences pref = getActivity().getSharedPreferences(EVENT_TITLE_PREF_FILE,
                Context.MODE_PRIVATE);
        pref.edit().putString(PREF_KEY_TITLES, jsonStr).apply();
    }

    /**
     * position is the list row index, which equals the savedTitles index because the adapter maps
     * rows to the list one to one.
     */
    private void deleteTitle(int position) {
        savedTitles.remove(position);
        adapter.notifyDataSetChanged();
        saveTitles();
    }

    private class TitlesListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return savedTitles.size();
        }

        @Override
        public Object getItem(int position) {
            return savedTitles.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row IDs are simply positions, so they shift when an earlier title is deleted.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Only freshly inflated rows get a delete listener; it looks up its row position at
            // click time because recycled rows show different titles over time.
            if (null == convertView) {
                convertView = LayoutInflater.from(parent.getContext()).
                        inflate(R.layout.list_item_with_delete_button, parent, false);
                convertView.findViewById(R.id.deleteBtn).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int myPos = titlesList.getPositionForView(v);
                            // getPositionForView returns INVALID_POSITION when the button's row is
                            // no longer attached to the list, and such clicks are ignored.
                            if (AdapterView.INVALID_POSITION != myPos) {
                                deleteTitle(myPos);
                            }
                        }
                    });
                // Store the view holder as the view's tag to minimize use of findViewById
                convertView.setTag(convertView.findViewById(R.id.textPrimary));
            }
            ((TextView) convertView.getTag()).setText(savedTitles.get(position));
            return convertView;
        }
    }

}
