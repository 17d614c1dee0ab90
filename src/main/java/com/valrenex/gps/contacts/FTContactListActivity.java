package com.valrenex.gps.contacts;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.View;

import com.valrenex.gps.R;
import com.valrenex.tokknox.admin.model.AdminSession;
import com.valrenex.tokknox.login.admin.AdminSignInActivity;

/**
 * Override contact list activity that allows an admin to add users
 */
public class FTContactListActivity extends GpsContactListActivity {

    private FloatingActionButton addUserButton;

    private boolean intentAllowAddUser;

    // activity request codes
    private static final int REQ_CODE_ADD_USERS = 3;
    private static final int REQ_CODE_ADMIN_LOGIN = 4;

    // -------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The extra defaults to false, so the button stays hidden unless the launcher asks for it.
        intentAllowAddUser = getIntent().getBooleanExtra("FragArgKeys.ContactListAllowAddUser", false);

        // set up the add-user button
        addUserButton = (FloatingActionButton)findViewById(R.id.fab);
        addUserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adminLogin();
            }
        });
        addUserButton.setVisibility(isAddUserAllowed() ? View.VISIBLE : View.GONE);
    }

    /**
     * Handles result from the activities launched by this one
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (REQ_CODE_ADD_USERS == requestCode) {
            // done adding users - close the contact list
            if (RESULT_OK == resultCode) {
                // Closing here returns the user to whoever launched the contact list, not to the
                // list itself. A cancelled add leaves the list open.
                finish();
            }
        }
        else if (REQ_CODE_ADMIN_LOGIN == requestCode) {
            // admin logged in - show the add user activity
            if (RESULT_OK == resultCode) {
                // The add-users screen opens only after a successful sign-in, so a cancelled login
                // leaves the user on the list.
                addUser();
            }
        }
        else {
            // Other request codes belong to the parent activity, so 3 and 4 must not clash with
            // codes it uses.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onPageSelected(int position) {
        if (isShowGroups()) {
            // The check runs only when groups are shown. With, say, 3 pages, positions 0 and 1 use
            // the normal rule and position 2, the last page, always hides the button.
            if (position < getPagerAdapter().getCount() - 1) {
                addUserButton.setVisibility(isAddUserAllowed() ? View.VISIBLE : View.GONE);
            }
            else {
                // last page never shows the add user button
                addUserButton.setVisibility(View.GONE);
            }
        }
    }

    // hide the add user button if the item action mode is active
    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        addUserButton.setVisibility(View.GONE);
        return super.onCreateActionMode(actionMode, menu);
    }

    // show the add user button if the item action mode is finished
    @Override
    public void onDestroyActionMode(ActionMode actionMode) {
        // The button is re-evaluated rather than simply shown, so it stays hidden when adding
        // users is not allowed.
        addUserButton.setVisibility(isAddUserAllowed() ? View.VISIBLE : View.GONE);
        super.onDestroyActionMode(actionMode);
    }

    private boolean isAddUserAllowed() {
        // The launching intent must opt in. No admin session is needed beforehand, since the
        // click path starts the admin sign-in itself.
        return intentAllowAddUser;
    }

    private void adminLogin() {
        // start the admin sign-in activity
        Intent intent = new Intent(this, AdminSignInActivity.class);
        startActivityForResult(intent, REQ_CODE_ADMIN_LOGIN);
    }

    private void addUser() {
        // start the add team members activity
        Intent intent = new Intent(this, AddTeamMembersActivity.class);
        startActivityForResult(intent, REQ_CODE_ADD_USERS);
    }
}
