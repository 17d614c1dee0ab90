/*
 * Shows one user's profile as a list of contact rows, built from a User object held by the base
 * class. The row views are bound in onViewCreated. displayUserInfo then fills or hides each row,
 * depending on which fields are blank, the session's organization category and the user's role.
 * Last, it flips the ViewSwitcher to the content and refreshes the options menu so the message
 * button's visibility is recomputed. Phone rows dial on tap and send a text from their secondary
 * icon, email rows open a mail composer, and the avatar opens its cached file once loaded. The
 * user survives recreation as Gson JSON in the saved state, and a host activity implementing
 * OnLayoutCompletedListener is told once the avatar has a measured size.
 */
package com.valrenex.gps.contacts;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.valrenex.gps.library.R;
import com.valrenex.gps.users.model.GpsOrgCategory;
import com.valrenex.tokknox.gson.GsonFactory;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.users.model.User;
import com.valrenex.tokknox.utils.PhoneUtils;
import com.valrenex.tokknox.utils.ThumbnailUtils;
import com.valrenex.tokknox.utils.TokKnoxLog;
import com.valrenex.tokknox.widget.ObservableScrollViewEx;

import java.io.File;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * Reads user, userId and hideMessageOption from the base class; displayUserInfo dereferences user
 * without a check, so it must be loaded before that method runs.
 */
public class UserInfoFragment extends BaseUserInfoFragment {
    private static final String TAG = "UserInfoFrag";

    /**
     * Request code checked in onActivityResult; a result code of 1 for this request closes the
     * host activity.
     */
    private static final int ACTIVITY_REQ_MESSAGE_HISTORY = 1;

    /**
     * Bundle key under which the user is stored as JSON, written in onSaveInstanceState and read
     * back in onCreate.
     */
    private static final String STATE_KEY_USER = "StateKey.user";

    /**
     * Packs the user id and the hide flag into the arguments bundle through the base helper; the
     * framework keeps arguments across recreation, so they outlive this instance.
     */
    public static UserInfoFragment newInstance(@NonNull String userId, boolean hideMessageOption) {
        Bundle args = new Bundle();
        addFragmentArguments(args, userId, hideMessageOption, false);

        UserInfoFragment frag = new UserInfoFragment();
        frag.setArguments(args);

        return frag;
    }

    /**
     * Implemented by a host activity that wants to know when the avatar has a real on-screen size,
     * for example to position or animate views against it.
     */
    public interface OnLayoutCompletedListener {
        void onLayoutCompleted(@NonNull UserInfoFragment fragment, @NonNull View rootView);
    }

    private FloatingActionButton messageButton;
    private ViewSwitcher viewSwitcher;
    private ObservableScrollViewEx scrollView;
    private View scrollViewContent;
    private ImageView avatar;
    private TextView fullName;
    private View nicknameContainer;
    private View titleContainer;
    private View aboutMeContainer;
    private View emailContainer;
    private View mobilePhoneContainer;
    private View homePhoneContainer;
    private View officePhoneContainer;
    private View addressContainer;

    private View parentSectionDivider;
    private View parent1NameContainer;
    private View parent1EmailContainer;
    private View parent1PhoneContainer;
    private View parent2NameContainer;
    private View parent2EmailContainer;
    private View parent2PhoneContainer;

    /**
     * Non-null only between onAttach and onDetach, and only when the host activity implements the
     * interface.
     */
    private OnLayoutCompletedListener onLayoutCompletedListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Hosts that don't implement the interface leave this null, which also skips registering
        // the avatar layout watcher in onViewCreated.
        if (activity instanceof OnLayoutCompletedListener) {
            onLayoutCompletedListener = (OnLayoutCompletedListener) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        if (null != onLayoutCompletedListener) {
            onLayoutCompletedListener = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restoring here puts the saved user back before the view is built; with no saved state or
        // no stored key, user is not touched by this method.
        if (null != savedInstanceState) {
            String stateUserJson = savedInstanceState.getString(STATE_KEY_USER);
            if (null != stateUserJson) {
                user = GsonFactory.obtain().fromJson(stateUserJson, User.class);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_user_info, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        viewSwitcher = (ViewSwitcher)view.findViewById(R.id.viewSwitcher);
        scrollView = (ObservableScrollViewEx)view.findViewById(R.id.scrollView);
        scrollViewContent = view.findViewById(R.id.scrollViewContent);
        messageButton = (FloatingActionButton)view.findViewById(R.id.fab);
        // The chat is started through the base class helper; whether the button is visible is
        // decided in onPrepareOptionsMenu.
        messageButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                startChatActivity();
            }
        });

        fullName = (TextView)view.findViewById(R.id.fullName);
        nicknameContainer = view.findViewById(R.id.nicknameContainer);
        titleContainer = view.findViewById(R.id.titleContainer);
        aboutMeContainer = view.findViewById(R.id.aboutMeContainer);
        emailContainer = view.findViewById(R.id.emailContainer);
        mobilePhoneContainer = view.findViewById(R.id.mobilePhoneContainer);
        homePhoneContainer = view.findViewById(R.id.homePhoneContainer);
        officePhoneContainer = view.findViewById(R.id.workPhoneContainer);
        addressContainer = view.findViewById(R.id.addressContainer);

        parentSectionDivider = view.findViewById(R.id.parentSectionDivider);
        parent1NameContainer = view.findViewById(R.id.parent1NameContainer);
        parent1EmailContainer = view.findViewById(R.id.parent1EmailContainer);
        parent1PhoneContainer = view.findViewById(R.id.parent1PhoneContainer);
        parent2NameContainer = view.findViewById(R.id.parent2NameContainer);
        parent2EmailContainer = view.findViewById(R.id.parent2EmailContainer);
        parent2PhoneContainer = view.findViewById(R.id.parent2PhoneContainer);


        avatar = (ImageView)view.findViewById(R.id.avatar);
        // onAttach runs before onViewCreated, so this check already sees the current host.
        if (null != onLayoutCompletedListener) {
            avatar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override public void onGlobalLayout() {
                    // Global layout fires on every layout pass, and the early passes can report a
                    // zero size, so the callback waits until both dimensions are positive.
                    int height = avatar.getHeight();
                    int width = avatar.getWidth();

                    if (height > 0 && width > 0) {
                        // removeOnGlobalLayoutListener exists from API 16; older releases only
                        // have removeGlobalOnLayoutListener. Removing the listener before
                        // notifying means the host hears about the layout exactly once.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            avatar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } else {
                            avatar.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }

                        onLayoutCompletedListener.onLayoutCompleted(UserInfoFragment.this, view);
                    }
                }
            });
        }

        // Loading can finish or fail after the view exists. A click handler is attached only on
        // success, so a failed load leaves the avatar without one.
        ThumbnailUtils.loadUserAvatar(getActivity(), userId, avatar, new SimpleImageLoadingListener() {
            @Override public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                avatar.setOnClickListener(null);
            }

            @Override public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                avatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The cached file is looked up at click time rather than at load time; if
                        // the lookup returns null the tap does nothing.
                        File avatarPath = ThumbnailUtils.getCachedUserAvatar(getActivity(), userId);
                        if (null != avatarPath) {
                            Intent intent = new Intent(Intent.ACTION_VIEW)
                                    .setDataAndType(Uri.fromFile(avatarPath), "image/*");
                            startActivity(intent);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Nothing is written while the user hasn't loaded, so a later onCreate finds no key and
        // leaves user alone.
        if (null != user) {
            outState.putString(STATE_KEY_USER, GsonFactory.obtain().toJson(user));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the message-history request is handled here; every other request code is passed to
        // the superclass.
        if (ACTIVITY_REQ_MESSAGE_HISTORY == requestCode) {
            if (1 == resultCode) {
                getActivity().finish();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        if (null != messageButton) {
            // The button is visible only when a user is loaded, the arguments did not hide the
            // message option and the user is registered. INVISIBLE keeps the button's space in the
            // layout. displayUserInfo invalidates the menu so this runs again after loading.
            messageButton.setVisibility(null != user
                    && !hideMessageOption && this.user.isRegistered() ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    protected void onUserLoaded() {
        super.onUserLoaded();

        // Each load repaints the rows from the freshly loaded user.
        displayUserInfo();
    }

    @Override
    protected void onUserNotFound() {
        super.onUserNotFound();

        // Child 1 holds the profile content and child 0 what is shown before it. A missing user
        // switches back to child 0, but only if the content was showing.
        if (1 == viewSwitcher.getDisplayedChild()) {
            viewSwitcher.showPrevious();
        }
    }

    private void displayUserInfo() {
        // getView is null once the view is destroyed; the method then logs and returns without
        // touching the row fields.
        View layout = getView();
        if (null == layout) {
            TokKnoxLog.e(TAG, "Cannot obtain fragment layout when displaying user info!");
            return;
        }

        String firstName = user.getFirstName();
        String lastName = user.getLastName();
        // Blank means null, empty or whitespace only. Example: first name "Ann" and last name "  "
        // give "Ann"; both blank clear the text.
        if (StringUtils.isNotBlank(firstName) && StringUtils.isNotBlank(lastName)) {
            fullName.setText(firstName + " " + lastName);
        } else if (StringUtils.isNotBlank(firstName)) {
            fullName.setText(firstName);
        } else if (StringUtils.isNotBlank(lastName)) {
            fullName.setText(lastName);
        } else {
            fullName.setText("");
        }

        String value = user.getDisplayName();
        if (StringUtils.isNotBlank(value)) {
            ((ImageView)nicknameContainer.findViewById(android.R.id.icon1)).setImageResource(R.drawable.ic_person_primary_24dp);
            ((TextView)nicknameContainer.findViewById(android.R.id.text1)).setText(value);
            ((TextView) nicknameContainer.findViewById(android.R.id.text2)).setText(R.string.fragment_account_nickname);
            nicknameContainer.setVisibility(View.VISIBLE);
        } else {
            nicknameContainer.setVisibility(View.GONE);
        }

        // Unlike the other rows, this row's visibility is not changed here, so it keeps its layout
        // setting, and a tap always goes to composeEmail with the address read now.
        final String emailAddr = user.getEmail();
        ((TextView)emailContainer.findViewById(android.R.id.text1)).setText(emailAddr);
        ((TextView)emailContainer.findViewById(android.R.id.text2)).setText(R.string.fragment_account_contact_email);
        ((ImageView)emailContainer.findViewById(android.R.id.icon1)).setImageResource(R.drawable.ic_mail_primary_24dp);
        emailContainer.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                composeEmail(emailAddr);
            }
        });

        // Only the first phone entry of the group shows the phone icon
        boolean phoneIconAssigned = false;
        final String mobilePhoneNumber = user.getMobilePhoneNumber();
        if (StringUtils.isNotBlank(mobilePhoneNumber)) {

            // Mobile is the first entry in the phone group, so it takes the phone icon whenever it
            // is present.
            fillInPhoneEntry(mobilePhoneContainer, mobilePhoneNumber, R.string.activity_contact_info_mobile, true);
            mobilePhoneContainer.setVisibility(View.VISIBLE);

            phoneIconAssigned = true;
        } else {
            mobilePhoneContainer.setVisibility(View.GONE);
        }

        // The organization category comes from the current session, not from the displayed user,
        // so the same user can render differently depending on who is viewing.
        boolean teamInfo = GpsOrgCategory.FLIGHT_TEAM == Session.getCurrent()
                .getOrganizationCategory();

        // Flight-team sessions hide the about, home, office and address rows; the title row then
        // depends on role.
        if (teamInfo) {
            aboutMeContainer.setVisibility(View.GONE);
            homePhoneContainer.setVisibility(View.GONE);
            officePhoneContainer.setVisibility(View.GONE);
            addressContainer.setVisibility(View.GONE);

            // Staff get no title row; other roles show the "title" extra, labelled with the team
            // string.
            if (StringUtils.equalsIgnoreCase("staff", user.getRole())) {
                titleContainer.setVisibility(View.GONE);
            } else {
                value = user.getStringExtras("title");
                if (StringUtils.isNotBlank(value)) {
                    ((TextView) titleContainer.findViewById(android.R.id.text1)).setText(value);
                    ((TextView) titleContainer.findViewById(android.R.id.text2))
                            .setText(R.string.activity_contact_info_team);
                    titleContainer.setVisibility(View.VISIBLE);
                } else {
                    titleContainer.setVisibility(View.GONE);
                }
            }
        } else {
            // The "note" extra fills the about-me row and is hidden when blank.
            value = user.getStringExtras("note");
            if (StringUtils.isNotBlank(value)) {
                ((TextView) aboutMeContainer.findViewById(android.R.id.text1)).setText(value);
                ((TextView) aboutMeContainer.findViewById(android.R.id.text2))
                        .setText(R.string.fragment_account_about_me);
                aboutMeContainer.setVisibility(View.VISIBLE);
            } else {
                aboutMeContainer.setVisibility(View.GONE);
            }

            // Address lines are joined with "=//="; all-empty lines give "=//==//="
            value = user.getAddress();
            // Example: "1 Main St=//=Apt 2=//=" is shown as "1 Main St", "Apt 2" and an empty
            // third line.
            if (StringUtils.isNotBlank(value) && !StringUtils.equals("=//==//=", value)) {
                ((TextView) addressContainer.findViewById(android.R.id.text1)).setText(value.replace("=//=", "\n"));
                ((TextView) addressContainer.findViewById(android.R.id.text2))
                        .setText(R.string.activity_contact_info_address);
                ((ImageView) addressContainer.findViewById(android.R.id.icon1)).setImageResource(R.drawable.ic_home_primary_24dp);
                addressContainer.setVisibility(View.VISIBLE);
            } else {
                addressContainer.setVisibility(View.GONE);
            }


            String homePhoneNumber = user.getHomePhoneNumber();
            if (StringUtils.isNotBlank(homePhoneNumber)) {
                // Example: with mobile blank and home set, home takes the phone icon and sets the
                // flag, so a present office number shows none.
                if (phoneIconAssigned) {
                    fillInPhoneEntry(homePhoneContainer, homePhoneNumber, R.string.activity_contact_info_home, false);
                } else {
                    fillInPhoneEntry(homePhoneContainer, homePhoneNumber, R.string.activity_contact_info_home, true);
                    phoneIconAssigned = true;
                }

                homePhoneContainer.setVisibility(View.VISIBLE);
            } else {
                homePhoneContainer.setVisibility(View.GONE);
            }

            final String officePhoneNumber = user.getWorkPhoneNumber();
            if (StringUtils.isNotBlank(officePhoneNumber)) {
                if (phoneIconAssigned) {
                    fillInPhoneEntry(officePhoneContainer, officePhoneNumber, R.string.activity_contact_info_office, false);
                } else {
                    // Office is the last entry in the group, so the flag is not updated after it.
                    fillInPhoneEntry(officePhoneContainer, officePhoneNumber, R.string.activity_contact_info_office, true);
                }

                officePhoneContainer.setVisibility(View.VISIBLE);
            } else {
                officePhoneContainer.setVisibility(View.GONE);
            }

            // Players show number and position in the title row, plus contact rows for up to two
            // parents. Other roles get a plain title and have every parent row hidden.
            if (StringUtils.equalsIgnoreCase("player", user.getRole())) {
                String title = user.getStringExtras("title");
                String number = user.getStringExtras("playerNumber");

                // Example: number "7" and title "Forward" give "#7, Forward"; with only the number
                // it is "#7".
                if (StringUtils.isNotBlank(title) && StringUtils.isNotBlank(number)) {
                    ((TextView) titleContainer.findViewById(android.R.id.text1)).setText(String.format("#%s, %s", number, title));
                    ((TextView) titleContainer.findViewById(android.R.id.text2)).setText(R.string.activity_contact_info_player_number_and_position);
                    titleContainer.setVisibility(View.VISIBLE);
                } else if (StringUtils.isNotBlank(title)) {
                    ((TextView) titleContainer.findViewById(android.R.id.text1)).setText(title);
                    ((TextView) titleContainer.findViewById(android.R.id.text2)).setText(R.string.activity_contact_info_playing_position);
                    titleContainer.setVisibility(View.VISIBLE);
                } else if (StringUtils.isNotBlank(number)) {
                    ((TextView) titleContainer.findViewById(android.R.id.text1)).setText("#" + number);
                    ((TextView) titleContainer.findViewById(android.R.id.text2)).setText(R.string.activity_contact_info_player_number);
                    titleContainer.setVisibility(View.VISIBLE);
                } else {
                    titleContainer.setVisibility(View.GONE);
                }

                // Set by any of the six parent rows, so the divider shows only when at least one
                // parent row is visible.
                boolean parentContactInfoAvailable = false;

                value = user.getStringExtras("parentName");
                if (StringUtils.isNotBlank(value)) {
                    ((TextView) parent1NameContainer.findViewById(android.R.id.text1)).setText(value);
                    ((TextView) parent1NameContainer.findViewById(android.R.id.text2)).setText(R.string.activity_contact_info_parent_name);
                    ((ImageView) parent1NameContainer.findViewById(android.R.id.icon1))
                            .setImageResource(R.drawable.ic_supervisor_account_primary_24dp);
                    parent1NameContainer.setVisibility(View.VISIBLE);

                    parentContactInfoAvailable = true;

                } else {
                    parent1NameContainer.setVisibility(View.GONE);
                }

                value = user.getStringExtras("parentPhoneNumber");
                if (StringUtils.isNotBlank(value)) {
                    // Parent phones always show the phone icon, whatever happened in the user's
                    // own phone group.
                    fillInPhoneEntry(parent1PhoneContainer, value, R.string.activity_contact_info_parent_phone, true);

                    parent1PhoneContainer.setVisibility(View.VISIBLE);
                    parentContactInfoAvailable = true;
                } else {
                    parent1PhoneContainer.setVisibility(View.GONE);
                }

                final String parent1Email = user.getStringExtras("parentEmail");
                if (StringUtils.isNotBlank(parent1Email)) {
                    ((TextView) parent1EmailContainer.findViewById(android.R.id.text1)).setText(parent1Email);
                    ((TextView) parent1EmailContainer.findViewById(android.R.id.text2)).setText(R.string.activity_contact_info_parent_email);
                    ((ImageView) parent1EmailContainer.findViewById(android.R.id.icon1))
                            .setImageResource(R.drawable.ic_mail_primary_24dp);
                    // The final local captured here keeps each click handler bound to the address
                    // that was current when the row was filled.
                    parent1EmailContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            composeEmail(parent1Email);
                        }
                    });
                    parent1EmailContainer.setVisibility(View.VISIBLE);

                    parentContactInfoAvailable = true;
                } else {
                    parent1EmailContainer.setVisibility(View.GONE);
                }

                value = user.getStringExtras("parent2Name");
                if (StringUtils.isNotBlank(value)) {
                    ((TextView) parent2NameContainer.findViewById(android.R.id.text1)).setText(value);
                    ((TextView) parent2NameContainer.findViewById(android.R.id.text2)).setText(R.string.activity_contact_info_parent2_name);
                    ((ImageView) parent2NameContainer.findViewById(android.R.id.icon1))
                            .setImageResource(R.drawable.ic_supervisor_account_primary_24dp);
                    parent2NameContainer.setVisibility(View.VISIBLE);

                    parentContactInfoAvailable = true;
                } else {
                    parent2NameContainer.setVisibility(View.GONE);
                }

                value = user.getStringExtras("parent2PhoneNumber");
                if (StringUtils.isNotBlank(value)) {
                    fillInPhoneEntry(parent2PhoneContainer, value, R.string.activity_contact_info_parent2_phone, true);
                    parent2PhoneContainer.setVisibility(View.VISIBLE);
                    parentContactInfoAvailable = true;
                } else {
                    parent2PhoneContainer.setVisibility(View.GONE);
                }

                final String parent2Email = user.getStringExtras("parent2Email");
                if (StringUtils.isNotBlank(parent2Email)) {
                    ((TextView) parent2EmailContainer.findViewById(android.R.id.text1)).setText(parent2Email);
                    ((TextView) parent2EmailContainer.findViewById(android.R.id.text2)).setText(R.string.activity_contact_info_parent2_email);
                    ((ImageView) parent2EmailContainer.findViewById(android.R.id.icon1))
                            .setImageResource(R.drawable.ic_mail_primary_24dp);
                    parent2EmailContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            composeEmail(parent2Email);
                        }
                    });
                    parent2EmailContainer.setVisibility(View.VISIBLE);

                    parentContactInfoAvailable = true;
                } else {
                    parent2EmailContainer.setVisibility(View.GONE);
                }

                parentSectionDivider.setVisibility(parentContactInfoAvailable ? View.VISIBLE : View.GONE);

            } else {
                value = user.getStringExtras("title");
                if (StringUtils.isNotBlank(value)) {
                    ((TextView) titleContainer.findViewById(android.R.id.text1)).setText(value);
                    ((TextView) titleContainer.findViewById(android.R.id.text2)).setText(R.string.activity_contact_info_title);
                    titleContainer.setVisibility(View.VISIBLE);
                } else {
                    titleContainer.setVisibility(View.GONE);
                }

                // Non-player roles hide the divider and all six parent rows, so nothing remains
                // from a player shown earlier.
                parentSectionDivider.setVisibility(View.GONE);
                parent1NameContainer.setVisibility(View.GONE);
                parent1EmailContainer.setVisibility(View.GONE);
                parent1PhoneContainer.setVisibility(View.GONE);
                parent2NameContainer.setVisibility(View.GONE);
                parent2EmailContainer.setVisibility(View.GONE);
                parent2PhoneContainer.setVisibility(View.GONE);
            }
        }

        // ViewSwitcher wraps around, so calling showNext while child 1 is already displayed would
        // go back to child 0; the check keeps repeated loads on the content.
        if (viewSwitcher.getDisplayedChild() == 0) {
            viewSwitcher.showNext();
        }

        // Triggers onPrepareOptionsMenu so the message button reflects the loaded user.
        getActivity().supportInvalidateOptionsMenu();
    }

    /**
     * Formats only when the default locale is exactly en_US. Example: "5551234567" becomes
     * "(555)-123-4567" and "5551234" becomes "555-1234"; other lengths and locales return the
     * input unchanged.
     */
    private static String formatPhoneNumber(String phoneNumber) {
        if (Locale.US.equals(Locale.getDefault())) {
            // Length counts every character, so a number that contains spaces, dashes or a leading
            // "+1" is returned as is.
            if (10 == phoneNumber.length()) {
                phoneNumber = String.format("(%s)-%s-%s", phoneNumber.substring(0, 3),
                        phoneNumber.substring(3, 6), phoneNumber.substring(6));
            } else if (7 == phoneNumber.length()) {
                phoneNumber = String.format("%s-%s", phoneNumber.substring(0, 3),
                        phoneNumber.substring(3));
            }
        }

        return phoneNumber;
    }

    /**
     * Fills a phone row with the formatted number in the first text view and the label in the
     * second. Tapping the row places a call, and tapping the secondary icon sends a text.
     */
    private void fillInPhoneEntry(@NonNull View entryLayout, @NonNull final String number,
                                  int descResId, boolean showGroupIcon) {

        ((TextView)entryLayout.findViewById(android.R.id.text1)).setText(formatPhoneNumber(number));
        ((TextView) entryLayout.findViewById(android.R.id.text2)).setText(descResId);
        // When the flag is false the icon view is not touched, so it keeps the image it already
        // had.
        if (showGroupIcon) {
            ((ImageView)entryLayout.findViewById(android.R.id.icon1)).setImageResource(R.drawable.ic_phone_primary_24dp);
        }


        // Both listeners are replaced on each call, so redisplaying does not stack handlers. Both
        // use the raw number, not the formatted text shown in the row.
        ImageView icon2 = (ImageView)entryLayout.findViewById(android.R.id.icon2);
        icon2.setImageResource(R.drawable.ic_sms_grey600_24dp);
        icon2.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                PhoneUtils.sendSms(getContext(), number);
            }
        });

        entryLayout.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                PhoneUtils.makePhoneCall(getContext(), number);
            }
        });
    }

    /**
     * Builds a mailto URI for the address and opens a mail app with it.
     */
    private void composeEmail(@NonNull String address) {
        Intent intent = new Intent(Intent.ACTION_SENDTO,
                Uri.fromParts("mailto", address, null));

        PackageManager packageManager = getActivity().getPackageManager();
        // startActivity throws when no activity handles the intent, so handlers are counted first;
        // with none, the tap is ignored.
        int matchCount = packageManager.queryIntentActivities(intent, 0).size();
        if (matchCount > 0) {
            startActivity(intent);
        }
    }

    /**
     * These getters return the views bound in onViewCreated and are null before that runs; a host
     * can read them from onLayoutCompleted.
     */
    public ImageView getAvatarView() {
        return avatar;
    }

    public ObservableScrollViewEx getScrollView() {
        return scrollView;
    }

    public View getScrollViewContent() {
        return scrollViewContent;
    }
}
