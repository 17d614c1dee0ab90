/*
 * Contract for the presenter of the new member form: it receives the form and the roster
 * retriever, reacts to submit and contact import, and follows the activity lifecycle callbacks.
 */
package com.valrenex.firsttouch.contacts.user.create;

import android.net.Uri;
import android.support.annotation.NonNull;

import com.valrenex.tokknox.app.ActivityLifeCycleListener;
import com.valrenex.tokknox.users.interactor.RosterRetriever;

/** The presenter for our "New Member" form. */
public interface NewMemberFormPresenter extends ActivityLifeCycleListener {
    void setForm(@NonNull NewMemberForm form);
    void setRosterRetriever(@NonNull RosterRetriever rosterRetriever);
    void onSubmitButtonClicked(@NonNull NewMemberForm form);
    void onImportContact(@NonNull NewMemberForm form, @NonNull Uri contactUri);
}
