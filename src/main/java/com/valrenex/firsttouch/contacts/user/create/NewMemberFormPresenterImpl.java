/*
 * Drives the new member form. It loads the roster through the RosterRetriever to collect every
 * known member email, and reveals the form's inputs once that set exists. On submit it rejects
 * blank or already-listed emails and otherwise starts an add user request on AdminApi. Roster
 * results come back through the Subscriber callbacks and add user outcomes as Observer updates,
 * and each is matched against a stored request id so stale results are ignored.
 */
package com.valrenex.firsttouch.contacts.user.create;

import android.content.ContentResolver;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.inject.Inject;
import com.valrenex.firsttouch.contacts.R;
import com.valrenex.tokknox.admin.model.AdminApi;
import com.valrenex.tokknox.admin.model.AdminSession;
import com.valrenex.tokknox.admin.model.event.AddUserErrorEvent;
import com.valrenex.tokknox.admin.model.event.UserAddedEvent;
import com.valrenex.tokknox.admin.model.request.AddUserRequestId;
import com.valrenex.tokknox.app.ActivityLifeCycleListener;
import com.valrenex.tokknox.app.request.RequestId;
import com.valrenex.tokknox.users.interactor.RosterRetriever;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.users.model.User;
import com.valrenex.tokknox.utils.StringSet;

import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/** The presenter that drives our "New Member" form. */
public class NewMemberFormPresenterImpl implements NewMemberFormPresenter, RosterRetriever.Subscriber,
        Observer {

    private final AdminApi adminApi;
    private final ContentResolver resolver;
    private final Resources resources;
    private NewMemberForm form;
    /**
     * Id of the pending add user request, or null when none is in flight; update compares incoming
     * events against it.
     */
    private AddUserRequestId requestId;
    /**
     * Id of the roster request whose result is still wanted; responses with any other id are
     * ignored, and null means none is wanted.
     */
    private RequestId loadRosterRequest;
    /**
     * Lower-cased emails and alternate emails of everyone on the roster; null until the first
     * roster result arrives.
     */
    private Set<String> memberEmails;
    /**
     * False only until the first roster response or cache miss; it decides whether the next
     * request passes true and whether a follow-up request is made.
     */
    private boolean rosterCacheLoaded = false;
    private RosterRetriever rosterRetriever;

    @Inject
    public NewMemberFormPresenterImpl(@NonNull Resources resources,
                                      @NonNull ContentResolver resolver,
                                      @NonNull AdminApi adminApi) {
        this.resources = resources;
        this.resolver = resolver;
        this.adminApi = adminApi;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Uses rosterRetriever, so setRosterRetriever has to be called before this.
        rosterRetriever.onCreate(savedInstanceState);
        if (adminApi instanceof ActivityLifeCycleListener) {
            ((ActivityLifeCycleListener) adminApi).onCreate(savedInstanceState);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        rosterRetriever.onSaveInstanceState(outState);
        if (adminApi instanceof ActivityLifeCycleListener) {
            ((ActivityLifeCycleListener) adminApi).onSaveInstanceState(outState);
        }
    }

    @Override
    public void onStart() {
        // Subscribes and observes before the roster request is issued. The first start passes
        // true, and later starts pass false because rosterCacheLoaded stays set.
        rosterRetriever.subscribe(this);
        rosterRetriever.onStart();
        adminApi.getEventsSource().addObserver(this);
        if (adminApi instanceof ActivityLifeCycleListener) {
            ((ActivityLifeCycleListener) adminApi).onStart();
        }
        loadRosterRequest = rosterRetriever.get(Session.getCurrent(), !rosterCacheLoaded);
    }

    @Override
    public void onStop() {
        // Undoes onStart in reverse order, stopping roster callbacks and admin event updates to
        // this presenter.
        if (adminApi instanceof ActivityLifeCycleListener) {
            ((ActivityLifeCycleListener) adminApi).onStop();
        }
        adminApi.getEventsSource().deleteObserver(this);
        rosterRetriever.onStop();
        rosterRetriever.unsubscribe(this);
    }

    @Override
    public void setForm(@NonNull NewMemberForm form) {
        this.form = form;
        // When the roster arrived before the form was attached, the inputs are revealed here
        // instead of from onRosterLoaded.
        if (memberEmails != null) {
            form.showInputFields();
        }
    }

    @Override
    public void setRosterRetriever(@NonNull RosterRetriever rosterRetriever) {
        this.rosterRetriever = rosterRetriever;
    }

    @Override
    public void onSubmitButtonClicked(@NonNull NewMemberForm form) {
        String newMemberEmail = form.getEmail();
        // A blank email shows the inline error and stops; otherwise any earlier inline error is
        // cleared before the duplicate check.
        if (StringUtils.isBlank(newMemberEmail)) {
            form.showEmailInputError(true,
                    resources.getString(R.string.error_msg_email_missing));
            return;
        }
        else {
            form.showEmailInputError(false, null);
        }
        // The typed email is lower-cased to match the lower-cased roster entries, so an address
        // that differs only in case counts as a duplicate; memberEmails is only set once a roster
        // result has arrived.
        if (memberEmails.contains(StringUtils.lowerCase(newMemberEmail))) {
            form.showErrorMessage(resources.getString(R.string.error_msg_add_team_user_duplicate), null);
        }
        else {
            form.showProgress(true, resources.getString(R.string.progress_msg_add_user));
            // The returned id is kept so that update can recognise the matching UserAddedEvent or
            // AddUserErrorEvent.
            requestId = adminApi.addUser(AdminSession.getCurrent(), form.getOrgId(),
                    form.getRole(), form.getFirstName(), form.getLastName(), newMemberEmail,
                    form.getPhoneNumber(), null);
        }
    }

    @Override
    public void onImportContact(@NonNull NewMemberForm form, @NonNull Uri contactUri) {
        String name = "";
        String email = "";
        Cursor c = null;
        // Reads the display name and email from the first row only. A failed query or an empty
        // result leaves both empty, and the form's email is then set to an empty string.
        try {
            String[] projection = new String[] {
                    ContactsContract.Contacts.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Email.DATA
            };
            c = resolver.query(contactUri, projection, null, null, null);
            if (c != null && c.moveToFirst()) {
                name = c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
                email = c.getString(c.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Email.DATA));
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            // The cursor is closed on every path, including after an exception.
            if (c != null) {
                c.close();
            }
        }

        form.setEmail(email);
        // The name is split at its last space: "Mary Ann Smith" gives first name "Mary Ann" and
        // last name "Smith", and a single word such as "Cher" becomes the last name only. A blank
        // name leaves both name fields unchanged.
        if (StringUtils.isNotBlank(name)) {
            int indexOfLastSpace = name.lastIndexOf(' ');
            if (indexOfLastSpace < 0) {
                form.setFirstName(null);
                form.setLastName(name);
            }
            else if (indexOfLastSpace == name.length() - 1) {
                // Trailing space: use the whole name as the first name.
                form.setFirstName(name);
                form.setLastName(null);
            }
            else {
                form.setFirstName(name.substring(0, indexOfLastSpace));
                form.setLastName(name.substring(indexOfLastSpace + 1));
            }
        }
    }

    @Override
    public void onCacheMiss(@NonNull RosterRetriever caller, @NonNull RequestId requestId) {
        // A cache miss on the current request marks the first phase done and immediately issues
        // the follow-up request with false.
        if (requestId.equals(loadRosterRequest)) {
            rosterCacheLoaded = true;
            loadRosterRequest = rosterRetriever.get(Session.getCurrent(), false);
        }
    }

    @Override
    public void onRosterLoaded(@NonNull RosterRetriever caller, @NonNull RequestId requestId,
                               @NonNull List<User> roster) {
        if (requestId.equals(loadRosterRequest)) {
            // Each accepted result replaces the email set rather than adding to it, so members
            // missing from a newer result drop out.
            if (memberEmails == null) {
                memberEmails = new StringSet();
            }
            else {
                memberEmails.clear();
            }
            for (User u : roster) {
                String email = StringUtils.lowerCase(u.getEmail());
                if (StringUtils.isNotBlank(email)) {
                    memberEmails.add(email);
                }
                String altEmail = StringUtils.lowerCase(u.getAlternateEmail());
                if (StringUtils.isNotBlank(altEmail)) {
                    memberEmails.add(altEmail);
                }
            }
            // The form may not be attached yet; in that case setForm reveals the inputs later.
            if (form != null) {
                form.showInputFields();
            }

            // After the first result, one follow-up request is made with false; its result clears
            // loadRosterRequest, so no further results are accepted.
            if (! rosterCacheLoaded) {
                rosterCacheLoaded = true;
                loadRosterRequest = rosterRetriever.get(Session.getCurrent(), false);
            }
            else {
                loadRosterRequest = null;
            }
        }
    }

    @Override
    public void onLoadRosterError(@NonNull RosterRetriever caller, @NonNull RequestId requestId,
                                  @Nullable Throwable error) {
        if (requestId.equals(loadRosterRequest)) {
            // A roster error ends loading and reports the error; no retry is made.
            loadRosterRequest = null;
            form.showErrorMessage(resources.getString(R.string.error_msg_load_org_users), error);
        }
    }

    @Override
    public void update(Observable observable, Object arg) {
        if (arg instanceof UserAddedEvent) {
            // Success clears the pending id so repeated events are ignored, then hides the
            // progress indicator and dismisses the form.
            if (requestId != null && requestId.equals(((UserAddedEvent) arg).getRequestId())) {
                requestId = null;
                form.showProgress(false, null);
                form.dismiss();
            }
        }
        else if (arg instanceof AddUserErrorEvent) {
            // Failure also clears the pending id and hides the progress indicator, but keeps the
            // form open with the error so the user can submit again.
            if (requestId != null && requestId.equals(((AddUserErrorEvent) arg).getRequestId())) {
                requestId = null;
                form.showProgress(false, null);
                form.showErrorMessage(resources.getString(R.string.error_msg_add_team_user),
                        ((AddUserErrorEvent) arg).getError());
            }
        }
    }

}
