/*
 * Lists previously saved strings for one category and name, and lets the user pick one, type a new
 * one or delete entries; the choice goes to the host activity. onCreate reads and checks the
 * arguments from newInstance and builds a LoaderAutoSaveSource, whose load callback creates the
 * adapter lazily. onCreateView wires up the entry field and the list, and onActivityCreated starts
 * the load once the view exists. Adds and deletes go through a SpiceManager that runs between
 * onStart and onStop, and every choice ends in the host's OnSavedStringChosenListener callback.
 */
package com.valrenex.tokknox.calendar;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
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
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.octo.android.robospice.SpiceManager;
import com.valrenex.tokknox.R;
import com.valrenex.tokknox.calendar.model.AutoSaveSource;
import com.valrenex.tokknox.calendar.model.LoaderAutoSaveSource;
import com.valrenex.tokknox.calendar.robospice.AutoSaveSourceService;
import com.valrenex.tokknox.calendar.robospice.request.AddAutoSavedDataRequest;
import com.valrenex.tokknox.calendar.robospice.request.DeleteAutoSavedDataRequest;
import com.valrenex.tokknox.calendar.ui.AutoSavedStringsAdapter;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class AutoSavedStringsFragment extends Fragment {

    /**
     * data is the tapped or newly typed string, or null when Done is used with a blank field.
     */
    public interface OnSavedStringChosenListener {
        void onSavedStringChosen(AutoSavedStringsFragment fragment, String data);
    }

    private static final String ARGS_KEY_LAYOUT_RES_ID = "AutoSavedStringsFrag.layoutResId";
    private static final String ARGS_KEY_DATA_CATEGORY = "AutoSavedStringsFrag.category";
    private static final String ARGS_KEY_DATA_NAME     = "AutoSavedStrignsFrag.name";

    private OnSavedStringChosenListener listener;
    private AutoSaveSource dataSource;
    private AutoSavedStringsAdapter adapter;
    private EditText newValueEditText;
    private ListView list;
    private int layoutResourceId;
    private String category;
    private String name;

    /**
     * Bound to AutoSaveSourceService. It is started in onStart and told to stop in onStop, and the
     * add and delete requests below depend on it having been started.
     */
    private SpiceManager spiceMgr = new SpiceManager(AutoSaveSourceService.class);

    public static AutoSavedStringsFragment newInstance(final int                layoutResId,
                                                       @NonNull final String    dataCategory,
                                                       @NonNull final String    dataName) {
        // Zero and negative ids are rejected here, while onCreate only checks for the -1 default,
        // so this is the stricter check.
        if (0 >= layoutResId) {
            throw new IllegalArgumentException("Must supply layout resource ID");
        }

        Bundle args = new Bundle();
        args.putInt(ARGS_KEY_LAYOUT_RES_ID, layoutResId);
        args.putString(ARGS_KEY_DATA_CATEGORY, dataCategory);
        args.putString(ARGS_KEY_DATA_NAME, dataName);

        AutoSavedStringsFragment frag = new AutoSavedStringsFragment();
        frag.setArguments(args);

        return frag;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement the listener; a host that does not fails here with a
        // ClassCastException.
        listener = (OnSavedStringChosenListener)activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // Arguments survive recreation, so the fields are refilled from them each time. If there
        // are no arguments, category stays null and the checks below throw.
        Bundle args = getArguments();
        if (null != args) {
            layoutResourceId = args.getInt(ARGS_KEY_LAYOUT_RES_ID, -1);
            category         = args.getString(ARGS_KEY_DATA_CATEGORY);
            name             = args.getString(ARGS_KEY_DATA_NAME);
        }

        if (-1 == layoutResourceId) {
            throw new IllegalArgumentException("Missing layout resource ID from fragment arguments or saved instance state");
        }
        if (null == category) {
            throw new IllegalArgumentException("Missing data category from fragment arguments or saved instance state");
        }
        if (null == name) {
            throw new IllegalArgumentException("Missing data name ID from fragment arguments or saved instance state");
        }

        // The adapter is built on the first load result and kept, so later results only replace
        // its data. list is assigned in onCreateView, which runs before onActivityCreated starts
        // the load.
        dataSource = new LoaderAutoSaveSource(getActivity(), getLoaderManager());
        dataSource.addListener(new AutoSaveSource.SimpleAutoSaveSourceListener() {
            @Override
            public void onSavedStringsLoaded(AutoSaveSource source, List<AutoSaveSource.SavedData> data) {
                if (null == adapter) {
                    adapter = new AutoSavedStringsAdapter();
                    // A delete tap on a row only sends a delete request through deleteData; the
                    // adapter's data is not changed here.
                    adapter.setOnDeleteListener(new AutoSavedStringsAdapter.OnDeleteListener() {
                        @Override
                        public void onDelete(AutoSavedStringsAdapter adapter, AutoSaveSource.SavedData data) {
                            deleteData(data);
                        }
                    });

                    list.setAdapter(adapter);
                }

                adapter.setData(data);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout comes from the caller and must contain an EditText with id newValue and a
        // ListView with id android.R.id.list.
        View layout = inflater.inflate(layoutResourceId, container, false);

        newValueEditText = (EditText)layout.findViewById(R.id.newValue);
        newValueEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean handled = false;
                // The Done and Next IME actions count, and so does a hardware Enter key on its
                // down event. keyEvent can be null, hence the null check. Returning true
                // suppresses the default handling of the action.
                if ((EditorInfo.IME_ACTION_DONE == actionId) || (EditorInfo.IME_ACTION_NEXT == actionId) ||
                    ((null != keyEvent) && (KeyEvent.KEYCODE_ENTER == keyEvent.getKeyCode()) && (KeyEvent.ACTION_DOWN == keyEvent.getAction()))) {

                    onDone();
                    handled = true;
                }
                return handled;
            }
        });

        list = (ListView)layout.findViewById(android.R.id.list);
        // When the view is recreated after the adapter already exists, the adapter is reattached
        // here, because the load callback only sets it on the list when it first creates it.
        if (null != adapter) {
            list.setAdapter(adapter);
        }
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                // Hands the stored text of the tapped row to the host without saving anything.
                listener.onSavedStringChosen(AutoSavedStringsFragment.this,
                                             ((AutoSaveSource.SavedData)adapter.getItem(pos)).stringData);
            }
        });

        return layout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The load starts only now, after onCreateView has assigned list, which the load callback
        // uses.
        dataSource.loadSavedStrings(category, name);
    }

    @Override
    public void onStart() {
        super.onStart();
        spiceMgr.start(getActivity());
    }

    @Override
    public void onStop() {
        spiceMgr.shouldStop();
        super.onStop();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.simple_done, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        boolean handled = false;
        if (R.id.action_done == item.getItemId()) {
            onDone();
            handled = true;
        }

        return handled;
    }

    private void onDone() {
        View v = getView();
        if (null != v) {
            // Hides the soft keyboard before the host may finish; this is skipped when the view is
            // already gone.
            InputMethodManager imeMgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imeMgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }

        String newValue = newValueEditText.getText().toString();
        // Blank or whitespace-only text is not saved, and the host receives null instead.
        if (StringUtils.isNotBlank(newValue)) {
            // Saves the new value with no result listener and does not wait for it; the host is
            // told of the value straight away.
            spiceMgr.execute(new AddAutoSavedDataRequest(getActivity(),
                                                         category,
                                                         name,
                                                         newValue),
                             "AddAutoSaveData",
                             -1L,
                             null);

            listener.onSavedStringChosen(this, newValue);
        }
        else {
            listener.onSavedStringChosen(this, null);
        }
    }

    private void deleteData(AutoSaveSource.SavedData data) {
        Context ctx = getActivity();
        // Removes the entry using its category and id; the name is not part of the delete request.
        spiceMgr.execute(new DeleteAutoSavedDataRequest(ctx,
                                                        category,
                                                        data.id),
                         "DeleteAutoSaveData",
                         -1L,
                         null);

    }

    public String getCategory() {
        return category;
    }

    public String getName() {
        return name;
    }
}
