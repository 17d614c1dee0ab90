/*
 * Loads groups from GroupRepository, turns them into sorted GroupListItem rows and pushes them to
 * the attached view. A load first calls getAll with true, then, after a cached answer or a cache
 * miss, calls getAll with false. Results arrive through Observer.update and are matched against
 * the single outstanding request id in getGroupsReq; while that id is set, no new load starts. The
 * last built list stays in viewData so a newly attached view is filled without reloading. onStart
 * subscribes and loads, onStop unsubscribes, and lifecycle calls are forwarded to the repository
 * when it implements ActivityLifeCycleListener.
 */
package com.valrenex.firsttouch.contacts.group.list;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.inject.Inject;
import com.valrenex.firsttouch.contacts.R;
import com.valrenex.tokknox.app.ActivityLifeCycleListener;
import com.valrenex.tokknox.app.event.CacheMissEvent;
import com.valrenex.tokknox.app.event.FailureEvent;
import com.valrenex.tokknox.app.event.SuccessEvent;
import com.valrenex.tokknox.app.request.CachingRequestId;
import com.valrenex.tokknox.groups.interactor.GroupRepository;
import com.valrenex.tokknox.groups.viewmodel.GroupListItem;
import com.valrenex.tokknox.users.model.Group;
import com.valrenex.tokknox.users.model.Session;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.apache.commons.lang3.StringUtils;

public class GroupListPresenterImpl implements GroupListPresenter, ActivityLifeCycleListener, Observer {

    private final GroupRepository groupRepo;
    private final Resources resources;

    private GroupListView view;

    /**
     * Id of the one getAll request in flight, or null when none is; events with any other id are
     * ignored.
     */
    private CachingRequestId getGroupsReq;

    // cached view model data and its sorting comparator
    private List<GroupListItem> viewData;
    /**
     * Created lazily on first sort and then reused.
     */
    private Comparator<GroupListItem> viewDataComparator;

    @Inject
    public GroupListPresenterImpl(@NonNull GroupRepository groupRepo,
                              @NonNull Resources resources) {
        this.groupRepo = groupRepo;
        this.resources = resources;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        if (groupRepo instanceof ActivityLifeCycleListener) {
            ((ActivityLifeCycleListener) groupRepo).onCreate(savedInstanceState);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        if (groupRepo instanceof ActivityLifeCycleListener) {
            ((ActivityLifeCycleListener) groupRepo).onSaveInstanceState(outState);
        }
    }

    @Override
    public void onStart() {
        // Subscribing comes before refreshData, so events for the request started there are not
        // missed.
        groupRepo.subscribe(this);
        if (groupRepo instanceof ActivityLifeCycleListener) {
            ((ActivityLifeCycleListener) groupRepo).onStart();
        }
        refreshData();
    }

    @Override
    public void onStop() {
        if (groupRepo instanceof ActivityLifeCycleListener) {
            ((ActivityLifeCycleListener) groupRepo).onStop();
        }
        groupRepo.unsubscribe(this);
    }

    @Override
    public void update(Observable observable, Object o) {
        if (o instanceof SuccessEvent) {
            SuccessEvent event = (SuccessEvent) o;
            if (event.getRequestId().equals(getGroupsReq)) {
                // Read before getGroupsReq is reassigned below.
                boolean fromCache = getGroupsReq.isFromCache();
                // cast is ok as the request was issued by this presenter
                onGroupsLoaded((List<? extends Group>) event.getResult(), fromCache);
                // A cached result is shown while a second getAll with false is issued; e.g. a
                // cache hit shows its rows with the spinner still on, then the follow-up's success
                // replaces the rows, hides the spinner and clears the id.
                getGroupsReq = fromCache ? groupRepo.getAll(Session.getCurrent(), false) : null;
            }
        } else if (o instanceof FailureEvent) {
            FailureEvent event = (FailureEvent) o;
            if (event.getRequestId().equals(getGroupsReq)) {
                // Cleared before the error is reported, so a refresh can start a new request.
                getGroupsReq = null;
                onLoadGroupsError(event.getError());
            }
        } else if (o instanceof CacheMissEvent) {
            CacheMissEvent event = (CacheMissEvent) o;
            if (event.getRequestId().equals(getGroupsReq)) {
                // On a cache miss nothing is shown yet and the spinner stays on while the request
                // with false runs.
                getGroupsReq = groupRepo.getAll(Session.getCurrent(), false);
            }
        }
    }

    private void onGroupsLoaded(List<? extends Group> groups, boolean fromCache) {
        // Stored even with no view attached, so a later setView can deliver it.
        viewData = constructViewModelObjects(groups);
        if (null != view) {
            view.setListItems(viewData);
            // The spinner is hidden only after a non-cached result, so it stays on during the
            // follow-up request.
            if (!fromCache) view.showRefreshIndicator(false);
        }
    }

    private List<GroupListItem> constructViewModelObjects(List<? extends Group> gs) {
        ArrayList<GroupListItem> result = new ArrayList<>(gs.size());
        GroupListItem item;
        for (Group g : gs) {
            item = new GroupListItem(g.getId());
            int numMembers = g.getMemberIds().size();
            item.setName(g.getDisplayName());
            // The count picks the plural form and also fills the format argument, e.g. 3 members
            // gives the plural form with 3 inserted.
            item.setDescription(resources.getQuantityString(R.plurals.numberOfPeople, numMembers, numMembers));
            item.setMuted(g.isMuted());
            result.add(item);
        }
        sort(result);
        return result;
    }

    private void sort(List<GroupListItem> items) {
        if (null == viewDataComparator) {
            viewDataComparator = new Comparator<GroupListItem>() {
                @Override
                public int compare(GroupListItem lhs, GroupListItem rhs) {
                    String lhsName = lhs.getName(), rhsName = rhs.getName();
                    // Lower-casing makes the order case-insensitive: "alice" and "Bob" sort alice
                    // first, whereas a raw compare puts "Bob" first because 'B' is below 'a'.
                    lhsName = null != lhsName ? lhsName.toLowerCase() : lhsName;
                    rhsName = null != rhsName ? rhsName.toLowerCase() : rhsName;
                    // Blank means null, empty or only whitespace.
                    if (StringUtils.isNotBlank(lhsName) && StringUtils.isNotBlank(rhsName)) {
                        return lhsName.compareTo(rhsName);
                    } else if (StringUtils.isNotBlank(lhsName)) {
                        // put groups with blank name on bottom of list
                        return -1;
                    } else if (StringUtils.isNotBlank(rhsName)) {
                        // put groups with blank name on bottom of list
                        return 1;
                    }
                    // Two blank names compare equal, and Collections.sort is stable, so they keep
                    // the repository's order at the bottom.
                    return 0;
                }
            };
        }
        Collections.sort(items, viewDataComparator);
    }

    private void onLoadGroupsError(Throwable error) {
        // Clearing the data keeps setView from showing a stale list and lets the next refreshData
        // load again.
        viewData = null;
        if (null != view) {
            view.showRefreshIndicator(false);
            view.showError(resources.getString(R.string.error_msg_load_all_groups), error);
        }
    }

    @Override
    public void setView(@NonNull GroupListView view) {
        this.view = view;
        if (null != viewData) {
            // Only cached items are pushed here; the refresh indicator is left to refreshData.
            view.setListItems(viewData);
        }
    }

    @Override
    public void refresh() {
        // Dropping viewData forces refreshData to load, unless a request is already in flight, in
        // which case only the indicator is shown.
        viewData = null;
        refreshData();
    }

    private void refreshData() {
        if (null == viewData && null == getGroupsReq) {
            // The first call passes true, and update follows it with a call passing false.
            getGroupsReq = groupRepo.getAll(Session.getCurrent(), true);
        }
        // The indicator shows whenever any request is outstanding, including one started earlier.
        if (null != getGroupsReq && null != view) view.showRefreshIndicator(true);
    }

    @Override
    public void onAddGroupButtonClicked(@NonNull GroupListView view) {
        // The presenter only routes the click back to the view, which launches the composer.
        view.displayGroupComposer();
    }

}
